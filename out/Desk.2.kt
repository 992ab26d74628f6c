/*
 * Renders the compact now-playing bar: a square cover on the left, and beside it a clipped pane
 * where the artist name scrolls large and faint behind the title, artist, controls and seek line.
 * The cover fetched at size 320 drives an animated accent colour for the seek line. A right-click
 * anywhere stores the pointer offset, which keeps a song menu open until its dismiss callback
 * clears it. Title and artist become links only when rememberAired gives a value, and both close
 * Mini before they navigate.
 */
package app.ink.music

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// the desk itself: the window shrinks to this bar. What is playing, where it is, and the controls.

private val OPEN = listOf(
    "000001100",
    "000011110",
    "111111110",
    "110000110",
    "110000110",
    "000000110",
    "000011110",
    "000001100",
)

/**
 * takes everything it shows from one Player.Now snapshot, so it recomposes whenever that snapshot
 * changes.
 */
@Composable
private fun MiniSleeve(n: Player.Now) {
    // same size 320 as the CoverOf call below; a null cover means the accent falls back to
    // Ink.ink.
    val cover = rememberCover(n.song, 320)
    // any change of cover eases the accent to the new colour over 260 ms instead of jumping.
    val accent by animateColorAsState(cover?.accent ?: Ink.ink, tween(260), label = "accent")
    // the big background name scrolls only when this flag and n.playing are both true.
    val names by Marquees.on.collectAsState()
    val (title, artist) = said(n)
    // null means no menu; a right-click sets it to the pointer offset inside the bar.
    val menuAt = remember { mutableStateOf<Offset?>(null) }
    Row(
        Modifier.fillMaxSize().rightClick { menuAt.value = it },
        verticalAlignment = Alignment.Top,
    ) {
        // the menu exists only while menuAt is set, and its closing lambda resets it to null.
        menuAt.value?.let { SongMenu(n.song, null, null, it, true) { menuAt.value = null } }
        // the album is the label, or the title when the album is empty; full height plus a 1:1
        // ratio keeps the cover square.
        CoverOf(n.song, n.song.album.ifEmpty { n.song.title }, Modifier.fillMaxHeight().aspectRatio(1f), 320, n.playing)
        // clipToBounds stops the 64 sp marquee from spilling over the cover or past the bar.
        Box(Modifier.weight(1f).fillMaxHeight().clipToBounds()) {
            // placed before the Column, so it draws underneath the text and controls at 9 percent
            // alpha.
            Marquee(
                artist,
                n.playing && names,
                Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(bottom = 10.dp),
                64.sp,
                Ink.ink.copy(alpha = 0.09f),
            )
            Column(Modifier.fillMaxSize()) {
                // weight 1 gives this column all the height left over after the seek line at the
                // bottom.
                Column(Modifier.weight(1f).fillMaxWidth().padding(start = 16.dp, top = 10.dp, end = 10.dp)) {
                    val aired = rememberAired(n)
                    val airedSong = rememberAiredSong(n)
                    Row(verticalAlignment = Alignment.Top) {
                        Column(Modifier.weight(1f)) {
                            BasicText(
                                title.uppercase(),
                                style = headline(20.sp),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = if (aired != null) Modifier.clickable(remember { MutableInteractionSource() }, null, onClick = felt {
                                    // looks up the aired song by its title and artist after
                                    // leaving the desk.
                                    Mini.close(); OnAirSong.find(aired.title, aired.artist!!)
                                }) else Modifier,
                            )
                            Spacer(Modifier.height(2.dp))
                            BasicText(
                                artist.lowercase(),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = pixel(12.sp, Ink.mid),
                                modifier = if (aired != null) Modifier.clickable(remember { MutableInteractionSource() }, null, onClick = felt {
                                    // only the first credited artist is opened, so "A, B" becomes
                                    // Page.Artist("A").
                                    Mini.close(); Nav.open(Page.Artist(aired.artist!!.substringBefore(", ")))
                                }) else Modifier,
                            )
                        }
                        Pixel(OPEN, "back to the window", Ink.mid) { Mini.close() }
                    }
                    // pushes the controls row down to the bottom of the column.
                    Spacer(Modifier.weight(1f))
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Controls(n, transport = true)
                        // hearts the aired song when one is known, otherwise the song that is
                        // playing.
                        Heart(airedSong ?: n.song, 2.dp, Modifier.padding(start = 10.dp))
                        Word(
                            "stop",
                            pixel(12.sp, Ink.mid),
                            Modifier.padding(start = 12.dp),
                            pad = 6.dp,
                            onClick = { Player.stop() },
                        )
                        Spacer(Modifier.weight(1f))
                        // stations and songs without a positive duration get no beat counter.
                        if (!n.song.station && n.duration > 0) BeatCounter(n.song.id, n.playing, Modifier.padding(end = 6.dp), false)
                    }
                }
                // times = false draws the seek line without time labels.
                SeekLine(n, accent, times = false)
            }
        }
    }
}
