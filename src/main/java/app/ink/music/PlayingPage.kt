/*
 * The player, over the whole window: the cover large, what's playing, where it is, the controls,
 * and beside them the words of the song (when Lyrics is on) or what's up next. Folding it goes
 * back to the page under it; full screen is one tap away.
 */
package app.ink.music

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import androidx.compose.ui.unit.sp

@Composable
fun PlayingPage(open: (Page) -> Unit, onClose: () -> Unit) {
    val n = Player.now.collectAsState().value
    val words by Lyrics.on.collectAsState()
    Column(Modifier.fillMaxSize().padding(top = TOP)) {
        Row(Modifier.fillMaxWidth().padding(start = SIDE, end = SIDE, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Pixel(TUCK, "back to the page", Ink.mid, Modifier, 3.dp, onClose)
            Spacer(Modifier.weight(1f))
            // The icon, its description and the tap all follow Win.full, so one tap sets full
            // screen to the opposite of what it is now.
            Pixel(if (Win.full) UNFULL else FULL, if (Win.full) "out of full screen" else "full screen", Ink.mid, Modifier, 3.dp) { Win.full(!Win.full) }
        }
        if (n == null) {
            BasicText("NOTHING PLAYING", Modifier.padding(start = SIDE, top = 40.dp), headline(56.sp, Ink.dim))
            // Leaving the Column early means only the header row and this text are composed while
            // nothing plays.
            return@Column
        }
        // Without a cover or an accent from it, the seek line and the background use Ink.ink.
        val accent = rememberCover(n.song, 720)?.accent ?: Ink.ink
        val (title, artist) = said(n)
        BoxWithConstraints(Modifier.fillMaxSize().padding(start = SIDE, end = SIDE, bottom = 32.dp)) {
            // The cover's side is the smaller of the height less 240dp and 45% of the width, but
            // never below 160dp. At 900dp by 1400dp that is min(660, 630) = 630dp; at 500dp by
            // 300dp, min(260, 135) = 135 is raised to 160dp.
            val side = min(maxHeight - 240.dp, maxWidth * 0.45f).coerceAtLeast(160.dp)
            // Composed before the Row, so it lies beneath the cover, text and controls.
            CanvasBehind(title, artist, accent, n.playing, Modifier.fillMaxSize())
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(48.dp)) {
                Column(Modifier.width(side)) {
                    CoverOf(n.song, n.song.album.ifEmpty { n.song.title }, Modifier.size(side), 720)
                    Spacer(Modifier.height(18.dp))
                    Row(verticalAlignment = Alignment.Top) {
                        WholeWords(title.uppercase(), headline(34.sp), 2, Modifier.weight(1f))
                        // The heart follows the song from rememberAiredSong when there is one,
                        // otherwise the playing song.
                        Heart(rememberAiredSong(n) ?: n.song, 3.dp, Modifier.padding(start = 12.dp))
                    }
                    if (artist.isNotEmpty()) Word(artist.lowercase(), pixel(14.sp), Modifier, 6.dp) {
                        // Only the first name is opened, so "A, B" opens A; stations and episodes
                        // open nothing.
                        if (!n.song.station && !n.song.episode) open(Page.Artist(artist.substringBefore(", ")))
                    }
                    // Stations show no album, and an empty album shows no link.
                    if (n.song.album.isNotEmpty() && !n.song.station) Word(n.song.album.lowercase(), pixel(12.sp, Ink.mid), Modifier, 6.dp) { open(Page.Record(n.song.albumId, n.song)) }
                    Spacer(Modifier.height(14.dp))
                    SeekLine(n, accent)
                    Spacer(Modifier.height(10.dp))
                    Controls(n, Modifier.fillMaxWidth())
                    Spacer(Modifier.height(10.dp))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically) {
                        Volume(Modifier.weight(1f), 140.dp, true)
                        // These two words work as a pair: each calls Lyrics.toggle only when it
                        // isn't already the lit one, so tapping the lit word changes nothing.
                        Word("words", pixel(13.sp, if (words) Ink.ink else Ink.dim), Modifier, 6.dp) { if (!words) Lyrics.toggle() }
                        Word("up next", pixel(13.sp, if (!words) Ink.ink else Ink.dim), Modifier, 6.dp) { if (words) Lyrics.toggle() }
                        Word("play on", pixel(13.sp, Ink.dim), Modifier, 6.dp) { open(Page.PlayOn) }
                    }
                }
                Box(Modifier.weight(1f).fillMaxHeight()) {
                    // With words on, an episode shows its notes and any other song except a
                    // station shows lyrics; stations always fall through to the queue.
                    if (words && n.song.episode) EpisodeNotes(n.song.id, Modifier.fillMaxSize())
                    else if (words && !n.song.station) LyricsPane(n.song, open)
                    else QueueList(open, pageList("queue"), PaddingValues(bottom = 32.dp), Modifier.fillMaxSize())
                }
            }
        }
    }
}

/** The song's words, the line being sung lit and kept in view; a tap on a timed line goes there. */
@Composable
private fun LyricsPane(s: Song, open: (Page) -> Unit) {
    val changed by Lyrics.changed.collectAsState()
    // null while reading; an empty list when there are none
    val lines by produceState<List<Line>?>(null, s.id, changed) { value = null; value = Lyrics.of(s).orEmpty() }
    val at by Player.position.collectAsState()
    val list = rememberLazyListState()
    val got = lines
    // Lines count as timed when at least one has a time above zero; untimed lyrics are all lit and
    // can't be tapped.
    val timed = got?.any { it.at > 0 } == true
    // The current line is the last one whose time has been reached, or -1 before the first. got is
    // non-null here because timed is false for a null list.
    val current = if (timed) got!!.indexOfLast { it.at <= at } else -1
    LaunchedEffect(current) { if (current > 2) list.animateScrollToItem(current - 2) }
    when {
        got == null -> BasicText("reading the words", style = pixel(12.sp, Ink.mid))
        got.isEmpty() -> Column {
            BasicText("no words found for this one", style = pixel(12.sp, Ink.mid))
            Word("find them, or write them", pixel(13.sp), Modifier.padding(top = 8.dp), 6.dp) { open(Page.Words(s.title, s.artist)) }
        }
        else -> LazyColumn(Modifier.fillMaxSize().feather(list), list, PaddingValues(bottom = 120.dp)) {
            itemsIndexed(got) { i, l ->
                Column(
                    Modifier.fillMaxWidth().padding(vertical = 6.dp)
                        .clickable(remember { MutableInteractionSource() }, null, enabled = timed) { Player.seek(l.at) },
                ) {
                    // Untimed lines stay fully inked; for timed ones only the current line is lit.
                    BasicText(l.words, style = headline(30.sp, if (!timed || i == current) Ink.ink else Ink.dim))
                    if (l.translation.isNotEmpty()) BasicText(l.translation, style = pixel(13.sp, Ink.mid))
                }
            }
            // Comes after the last line, so it is reached only by scrolling to the end.
            item { Word("these words are wrong", pixel(12.sp, Ink.dim), Modifier.padding(top = 24.dp), 6.dp) { open(Page.Words(s.title, s.artist)) } }
        }
    }
}
