/*
 * Renders the found-song row for one lazy list index: the song comes from items, the subtitle is
 * the artist and album in lowercase, and the dropdown action is built from foundSongs and the same
 * index.
 */
package app.ink.music

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class FindTabFoundSongItem(
    private val items: List<Song>,
    private val open: (Page) -> Unit,
    private val foundSongs: List<Song>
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
            subtitle = "${song.artist}  ·  ${song.album}".lowercase(),
            open = open,
            onClick = remember(foundSongs, index) {
                // Recreated only when foundSongs or index changes.
                PlayFoundSong(
                    foundSongs = foundSongs,
                    i = index,
                )
            }
        )
    }
}
