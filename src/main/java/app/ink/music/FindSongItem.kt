/*
 * Draws one lazy-list row for the song at an index, showing its artist in lowercase.
 */
package app.ink.music

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class FindSongItem(private val items: List<Song>, private val open: (Page) -> Unit, private val tubeSongs: List<Song>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val song = items[index]
        val info = song.artist.lowercase()
        // Rebuilt only when tubeSongs or index changes; the same index is passed along with
        // tubeSongs, not items.
        val play = remember(tubeSongs, index) { PlayTubeSong(tubeSongs, index) }
        SongRow(song, info, open, onClick = play)
    }
}
