/*
 * Renders the row for one tube song index, with the song taken from items, a subtitle of the
 * artist alone in lowercase, and a dropdown action built from tubeSongs and the index.
 */
package app.ink.music

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class FindTabTubeSongItem(
    private val items: List<Song>,
    private val open: (Page) -> Unit,
    private val tubeSongs: List<Song>
) :
    @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(
        item: LazyItemScope,
        index: Int
    ) {
        val song = items[index]
        SongRow(
            song = song,
            subtitle = song.artist.lowercase(),
            open = open,
            onClick = remember(tubeSongs, index) {
                // Recreated only when tubeSongs or index changes.
                PlayTubeSongRow(
                    tubeSongs = tubeSongs,
                    i = index
                )
            }
        )
    }
}
