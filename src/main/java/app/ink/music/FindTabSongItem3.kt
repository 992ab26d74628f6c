/*
 * Renders one song row in a lazy list, and a tap plays the found songs starting from this row's
 * position.
 */
package app.ink.music

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.util.Locale

class FindTabSongItem3(
    private val items: List<Song>,
    private val open: (Page) -> Unit,
    private val foundSongs: List<Song>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val song = items[index]
        val searchText = "${song.artist}  \u00b7  ${song.album}".lowercase(Locale.ROOT)
        // The lambda is keyed on foundSongs and index, so it is rebuilt when the found list
        // changes.
        val onClick = remember(foundSongs, index) {
            {
                Player.play(foundSongs, index)
            }
        }
        SongRow(song, subtitle = searchText, open = open, onClick = onClick)
    }
}
