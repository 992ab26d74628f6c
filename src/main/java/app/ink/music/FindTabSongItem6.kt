/*
 * Renders one song row in a lazy list, and a tap plays the Spotify results held in the state.
 */
package app.ink.music

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import java.util.Locale

class FindTabSongItem6(
    private val items: List<Song>,
    private val open: (Page) -> Unit,
    private val spotify: State<List<Song>>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val song = items[index]
        val searchText = "${song.artist}  \u00b7  ${song.album}".lowercase(Locale.ROOT)
        // The lambda is keyed on the State holder, not its value, so it reads the latest results
        // when tapped.
        val onClick = remember(spotify, index) {
            {
                Player.play(spotify.value, index)
            }
        }
        SongRow(song, subtitle = searchText, open = open, onClick = onClick)
    }
}
