/*
 * Renders one song row in a lazy list, and a tap plays the results held in the Spotify payload
 * state.
 */
package app.ink.music

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import java.util.Locale

class FindTabSongItem6(
    private val items: List<Song>,
    private val open: (Song) -> Unit,
    private val spotify: State<SpotifyPayload?>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val song = items[index]
        val searchText = "${song.artist}  \u00b7  ${song.album}".lowercase(Locale.ROOT)
        // The lambda is keyed on the State holder, not its value, so it reads the latest results
        // when tapped.
        val onClick = remember(spotify, index) {
            {
                // The payload must be non-null when the row is tapped, or the !! throws.
                playQueue(spotify.value!!.results, index)
            }
        }
        SongRow(song, subtitle = searchText, open = open, onClick = onClick)
    }
}
