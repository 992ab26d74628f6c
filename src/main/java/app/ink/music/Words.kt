/*
 * Shows a lyrics page for one song, where the user can pick lyrics found by an lrclib search or
 * type their own. Both paths end in the local keep helper, which saves the chosen text through
 * Lyrics.keep for this artist and title and then calls onClose. A search runs in the composition's
 * coroutine scope. It writes the hits list and the status line, and the LazyColumn redraws from
 * those states. Lyrics the user saved earlier are loaded once into the editor, and an option to
 * discard them appears only when they exist.
 */
package app.ink.music

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** A song's words: searched by the title and the artist, or typed. */
@Composable
fun WordsPage(title: String, artist: String, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val query = remember {
        // Starts the query from the first listed artist plus the title: artist "A, B" and title
        // "Song" give "A Song". When the artist has no ", " the whole artist string is used.
        mutableStateOf(artist.substringBefore(", ") + " " + title)
    }
    val hits = remember { mutableStateOf<List<Lyrics.Hit>?>(null) }
    val said = remember { mutableStateOf<String?>(null) }
    val own = remember { mutableStateOf(Lyrics.own(artist, title) ?: "") }
    // Worked out once on first composition, so the discard option does not appear or vanish while
    // the user types in the editor.
    val kept = remember { Lyrics.own(artist, title) != null }
    val list = rememberLazyListState()

    // Every choice ends the page here, so saving and closing always happen together and in this
    // order.
    fun keep(words: String) {
        Lyrics.keep(artist, title, words)
        onClose()
    }

    fun search() {
        // A blank query does nothing, which leaves any earlier hits and status as they were.
        if (query.value.isBlank()) {
            return
        }
        said.value = "looking"
        // Clears the old hits before the request so that stale results are not shown beside
        // "looking".
        hits.value = null
        scope.launch {
            hits.value = Lyrics.search(query.value)
            // A null result is reported as lrclib being unreachable, and an empty list as no
            // match. Any hits clear the status line.
            said.value = when {
                hits.value == null -> "lrclib couldn't be reached"
                hits.value!!.isEmpty() -> "none found"
                else -> null
            }
        }
    }

    Column(Modifier.fillMaxSize()) {
        Close(onClose)
        LazyColumn(
            Modifier.fillMaxSize().feather(list),
            list,
            PaddingValues(SIDE, 16.dp, SIDE, 32.dp),
        ) {
            item {
                Column(Modifier.widthIn(max = 640.dp)) {
                    BasicText("LYRICS", style = headline(56.sp))
                    Spacer(Modifier.height(8.dp))
                    BasicText(
                        "$title  ·  $artist".lowercase(),
                        style = pixel(12.sp, Ink.mid),
                        maxLines = 1,
                    )
                    if (kept) {
                        Word(
                            "let yours go: back to the ones found",
                            pixel(12.sp, Ink.mid),
                            Modifier.padding(top = 10.dp),
                            8.dp,
                        ) { keep("") }
                    }
                    Spacer(Modifier.height(24.dp))
                    Field(
                        "search lrclib",
                        query.value,
                        { query.value = it },
                        "artist and song",
                    ) { search() }
                    Word(
                        "SEARCH",
                        headline(28.sp, if (query.value.isBlank()) Ink.mid else Ink.ink),
                        touch = 8.dp,
                        onClick = ::search,
                    )
                    said.value?.let {
                        BasicText(it, Modifier.padding(top = 10.dp), pixel(12.sp, Ink.mid))
                    }
                }
            }
            // Before any search, or after a failed one, the list has no entries.
            items(hits.value ?: emptyList()) { item ->
                Column(Modifier.widthIn(max = 640.dp).padding(top = 14.dp)) {
                    Word(item.title.uppercase(), headline(20.sp), touch = 4.dp) {
                        // Timed lyrics win, and plain words are used only when the synced text is
                        // blank.
                        keep(item.synced.ifBlank { item.plain })
                    }
                    // A length of 185 seconds shows as " · 3:05". A zero or negative length adds
                    // nothing.
                    val secs = if (item.seconds > 0) {
                        " · " + "%d:%02d".format(item.seconds / 60, item.seconds % 60)
                    } else {
                        ""
                    }
                    // Builds a line such as "artist · album · 3:05 · timed" in lower case, leaving
                    // out the album part when it is blank.
                    BasicText(
                        (
                            item.artist + (if (item.album.isBlank()) "" else " · " + item.album)
                                + secs + " · " +
                                if (item.synced.isBlank()) {
                                    "words only"
                                } else {
                                    "timed"
                                }
                            ).lowercase(),
                        style = pixel(12.sp, Ink.mid),
                    )
                }
            }
            item {
                Column(Modifier.widthIn(max = 640.dp)) {
                    Spacer(Modifier.height(32.dp))
                    BasicText(
                        "or your own, typed or pasted (lrc's times kept)",
                        style = pixel(12.sp, Ink.mid),
                    )
                    Spacer(Modifier.height(8.dp))
                    // Typed text stays in own only until KEEP is pressed and is not saved while
                    // the user types.
                    BasicTextField(
                        own.value,
                        { own.value = it },
                        Modifier.fillMaxWidth().heightIn(min = 120.dp).typing(),
                        textStyle = headline(14.sp),
                        cursorBrush = SolidColor(Ink.ink),
                    )
                    Box(Modifier.fillMaxWidth().height(1.dp).background(Ink.line))
                    Word(
                        "KEEP",
                        headline(28.sp, if (own.value.isBlank()) Ink.mid else Ink.ink),
                        Modifier.padding(top = 12.dp),
                        8.dp,
                    ) {
                        // The grey KEEP can still be tapped, so this check stops blank text from
                        // being saved or the page from closing.
                        if (own.value.isNotBlank()) {
                            keep(own.value)
                        }
                    }
                }
            }
        }
    }
}
