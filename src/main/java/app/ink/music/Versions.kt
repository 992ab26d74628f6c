/*
 * Maps each song to a chosen YouTube video in one JSON file, under two keys: the song id and the
 * normalized title with the first artist. The map is read once, changed in memory, and rewritten
 * whole on every set.
 */
package app.ink.music

import java.io.File
import java.util.Locale
import org.json.JSONObject
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The hand-picked youtube video for a song, stored by song id and by its title/artist words.
object Versions {
    @Volatile private var all: JSONObject? = null

    private val file get() = File(Home.dir, "youtube-versions.json")

    // loaded once; an unreadable file starts an empty map
    @Synchronized private fun read(): JSONObject =
        all ?: runCatching { JSONObject(readText(file)) }.getOrDefault(JSONObject()).also { all = it }

    // title and first artist, trimmed and lowercased
    private fun words(title: String, artist: String) =
        "w:" + title.trim().lowercase() + "|" + artist.substringBefore(',').trim().lowercase()

    fun of(id: String): String? = read().optString(id).takeIf { it.isNotEmpty() }

    fun byWords(title: String, artist: String): String? =
        read().optString(words(title, artist)).takeIf { it.isNotEmpty() }

    /**
     * Both keys are added or removed together. If the write fails, memory is updated but the file
     * is not.
     */
    @Synchronized fun set(s: Song, video: String?) {
        val o = read()
        if (video == null) {
            o.remove(s.id)
            o.remove(words(s.title, s.artist))
        } else {
            o.put(s.id, video)
            o.put(words(s.title, s.artist), video)
        }
        runCatching {
            file.parentFile?.mkdirs()
            writeText(file, o.toString())
        }
    }

    // a youtube link or a bare 11-character video id
    fun idOf(link: String): String? {
        val t = link.trim()
        // A link with v= followed by 11 id characters yields those 11 characters. Otherwise the
        // trimmed text counts only if it is exactly 11 such characters.
        Regex("(?:[?&]v=|youtu\\.be/|/shorts/|/live/)([A-Za-z0-9_-]{11})").find(t)?.let { return it.groupValues[1] }
        return t.takeIf { Regex("^[A-Za-z0-9_-]{11}$").matches(it) }
    }
}

/*
 * Shows a page where the user pastes a YouTube link to pick which video a song plays, or clears an
 * earlier pick. The typed text is parsed by Versions.idOf on every recomposition. The resulting
 * id, or null, drives the error line, the dimming of USE THIS, and whether Enter or a tap does
 * anything. Committing always goes through done, which saves the choice, drops any kept copy,
 * reloads the song if it is the one playing, and then closes the page.
 */
/** The wrong video playing where a song should be? Point this song at the
    right copy on YouTube yourself, and it is kept. */
@Composable
internal fun VersionPage(s: Song, onClose: () -> Unit) {
    // The raw text is remembered without a key, so it lives only as long as this page stays in
    // composition.
    var link by remember { mutableStateOf("") }
    // This is read once, on first composition, and never refreshed; that holds because every
    // change made here closes the page.
    val chosen = remember { Versions.of(s.id) }
    // This is recomputed from the current text on each recomposition; null means the text was not
    // recognised as a link.
    val id = Versions.idOf(link)
    Column(Modifier.fillMaxSize()) {
        Close(onClose)
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = SIDE, top = 16.dp, end = SIDE, bottom = 32.dp),
        ) {
            Column(Modifier.widthIn(max = 640.dp)) {
                BasicText("YOUTUBE VERSION", style = headline(56.sp), maxLines = 2)
                Spacer(Modifier.height(8.dp))
                BasicText((s.title + "  ·  " + s.artist).lowercase(), style = pixel(12.sp, Ink.mid), maxLines = 2)
                // Explain how a mismatch comes about and how to fix it
                Spacer(Modifier.height(18.dp))
                BasicText(
                    "the wrong one playing (a live take, a cover, the video)? find the right one on youtube or youtube music, copy its link, and paste it here. it's kept: this song plays that one from now on",
                    style = pixel(12.sp, Ink.mid),
                )
                Spacer(Modifier.height(22.dp))
                Box(Modifier.fillMaxWidth()) {
                    // The hint is stacked under the field in the same Box and drawn only while
                    // nothing is typed.
                    if (link.isEmpty()) {
                        BasicText("music.youtube.com/watch?v=…", style = pixel(14.sp, Ink.dim))
                    }
                    BasicTextField(
                        value = link,
                        onValueChange = { link = it },
                        textStyle = pixel(14.sp),
                        singleLine = true,
                        cursorBrush = SolidColor(Ink.ink),
                        modifier = Modifier.fillMaxWidth().typing().onPreviewKeyEvent { k ->
                            if (k.type != KeyEventType.KeyDown || k.key != Key.Enter) {
                                return@onPreviewKeyEvent false
                            }
                            // Enter is consumed even when the link is invalid; in that case the
                            // let skips, nothing is saved, and the page stays open.
                            id?.let { done(s, onClose, it) }
                            true
                        },
                    )
                }
                Spacer(Modifier.height(8.dp))
                Box(Modifier.fillMaxWidth().height(1.dp).background(Ink.line))
                // Text that is blank or whitespace-only shows no error, only non-blank text that
                // idOf rejects does.
                if (link.isNotBlank() && id == null) {
                    BasicText(
                        "that's not a youtube link",
                        style = pixel(12.sp, Ink.mid),
                        modifier = Modifier.padding(top = 6.dp),
                    )
                }
                Spacer(Modifier.height(14.dp))
                // A dim colour only looks disabled: the click still fires, and the let below turns
                // it into a no-op when id is null.
                Word("USE THIS", headline(40.sp, if (id != null) Ink.ink else Ink.dim), touch = 10.dp) {
                    id?.let { done(s, onClose, it) }
                }
                // This section appears only when an earlier hand-picked choice exists.
                if (chosen != null) {
                    Spacer(Modifier.height(28.dp))
                    BasicText("chosen by hand now: $chosen", style = pixel(12.sp, Ink.mid))
                    Spacer(Modifier.height(6.dp))
                    // This passes null in place of a video id to undo the choice.
                    Word("back to its own", pixel(14.sp), touch = 8.dp) { done(s, onClose, null) }
                }
            }
        }
    }
}

/** Saved, the kept copy dropped, and if this is the song playing, it
    switches over to the new video right then. */
private fun done(s: Song, onClose: () -> Unit, video: String?) {
    Versions.set(s, video)
    // A kept offline copy of this song is removed, with the single id wrapped in a list.
    if (s.id in Offline.kept.value) Offline.remove(listOf(s.id))
    // This runs only when the now-playing track is this song. takeBack is handed the current
    // queue, the track's index, the position and whether it was playing.
    Player.now.value?.takeIf { it.song.id == s.id }?.let {
        Player.takeBack(Player.queue.value, it.index, Player.position.value, it.playing)
    }
    // The page closes last, after saving and any reload have run.
    onClose()
}
