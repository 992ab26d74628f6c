/*
 * Renders one song row in a lazy list with a lowercase artist and album subtitle, and starts
 * playback of a queue when the row is tapped.
 */
package app.ink.music

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.util.Locale

class FindTabSongItem15(
    private val items: List<Song>,
    private val open: (Page) -> Unit,
    private val foundSongs: List<Song>,
    private val first: List<Song>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val song = items[index]
        // Locale.ROOT keeps the lowercasing the same whatever the device locale is.
        val searchText = "${song.artist}  \u00b7  ${song.album}".lowercase(Locale.ROOT)
        // The list and index keys rebuild the remembered lambda when a list changes, so a tap
        // never uses a stale list.
        val onClick = remember(foundSongs, index, first) {
            {
                // Falls back to the first list while nothing has been found yet
                Player.play(if (foundSongs.isEmpty()) first else foundSongs, index)
            }
        }
        SongRow(song, subtitle = searchText, open = open, onClick = onClick)
    }
}
