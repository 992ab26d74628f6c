/*
 * Shows a run of an artist's songs as rows pairing a large position number with a song row, where
 * both the number and the play index add the offset `from` to the row's index in `songs`.
 */
package app.ink.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Numbered song rows of an artist's list, starting at position `from` of `top`;
// clicking a row plays `top` from that row's position.
@Composable
private fun artistSongList(
    top: List<Song>,
    from: Int,
    songs: List<Song>,
    open: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        songs.forEachIndexed { j, s ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The label is one-based while the play index stays zero-based, so with from = 5
                // the first row shows "6" and plays index 5.
                BasicText(
                    "${from + j + 1}",
                    style = headline(40.sp),
                    modifier = Modifier.width(64.dp),
                )
                // The weight gives the song row all the width left after the 64 dp number column.
                Box(modifier = Modifier.weight(1f)) {
                    // Play index from + j only lands on this song if `songs` holds top's entries
                    // starting at `from`. The click lambda is remembered per top, from and j.
                    SongRow(
                        s.copy(duration = 0L), album = s.album.lowercase().ifEmpty { null },
                        onArtist = open,
                        onClick = remember(top, from, j) { { Player.play(top, from + j) } },
                    )
                }
            }
        }
    }
}
