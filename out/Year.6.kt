/*
 * Renders a year's ranked songs: the first entry as a large cover with title, artist and play
 * count, and every other entry as a compact row. Tapping any entry plays the whole ranked list as
 * one queue, starting at that entry's position, so the queue's order must match y.songs.
 */
package app.ink.music

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun TopSongs(y: Year, modifier: Modifier) {
    // With no songs nothing is drawn at all, including the heading, and the queue[0] reads below
    // are never reached on an empty list.
    val top = y.songs.firstOrNull() ?: return
    val (song0, count0) = top
    // The queue is built once per Year through song, so queue index n always matches y.songs index
    // n.
    val queue = remember(y) { y.songs.map { song(it.first) } }
    Column(modifier, Arrangement.Top, Alignment.Start) {
        Head("YOUR SONGS")
        Spacer(Modifier.height(16.dp))

        // Passing null as the indication makes the tap area show no press effect.
        Column(
            Modifier.clickable(remember { MutableInteractionSource() }, null) { Player.play(queue, 0) },
            Arrangement.Top, Alignment.Start,
        ) {
            // When the album is empty, the song title is used in its place.
            CoverOf(queue[0], queue[0].album.ifEmpty { song0.title }, Modifier.size(260.dp), 640)
            Spacer(Modifier.height(12.dp))
            BasicText(song0.title.uppercase(), style = headline(34.sp), overflow = TextOverflow.Ellipsis, maxLines = 2)
            // The play count is singular only for exactly one play, so a count of 1 reads "1 play"
            // and a count of 3 reads "3 plays".
            BasicText(
                "${song0.artist.lowercase()}   $count0 ${if (count0 == 1) "play" else "plays"}",
                style = pixel(12.sp, Ink.mid), overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
        }

        Spacer(Modifier.height(18.dp))

        // After drop(1), row i holds y.songs[i + 1]. For example, the third song has i = 1 and
        // plays from queue[2], while the stagger index still starts at 0.
        y.songs.drop(1).forEachIndexed { i, (song, count) ->
            val step = Modifier.fillMaxWidth().padding(vertical = 6.dp).coming(i)
            Row(
                step.clickable(remember { MutableInteractionSource() }, null) { Player.play(queue, i + 1) },
                Arrangement.Start, Alignment.CenterVertically,
            ) {
                CoverOf(queue[i + 1], queue[i + 1].album.ifEmpty { song.title }, Modifier.size(44.dp), 160)
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    BasicText(song.title.uppercase(), style = headline(17.sp), overflow = TextOverflow.Ellipsis, maxLines = 1)
                    BasicText(song.artist.lowercase(), style = pixel(12.sp, Ink.mid), overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
                BasicText("$count", Modifier.padding(start = 12.dp), pixel(12.sp, Ink.mid))
            }
        }
    }
}

/**
 * When App.ms is true, the modifier is returned unchanged and no entrance is applied.
 */
@Composable
private fun Modifier.coming(i: Int): Modifier =
    if (App.ms) this else entrance(staggered = i)

@Composable
private fun Head(title: String) {
    BasicText(title, Modifier.padding(horizontal = 20.dp), pixel(12.sp, Ink.mid))
    HardRule(Modifier.padding(horizontal = 20.dp))
    Spacer(Modifier.height(18.dp))
}
