/*
 * The two words at the head of a list page: play the songs in order, or shuffled.
 */
package app.ink.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// PLAY and SHUFFLE, in the headline face beside a list's MIX.
@Composable
fun PlayShuffle(songs: List<Song>) {
    Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.CenterVertically) {
        Word("PLAY", headline(14.sp), touch = 8.dp) { Player.play(songs) }
        Word("SHUFFLE", headline(14.sp), touch = 8.dp) { Player.play(songs.shuffled()) }
    }
}
