/*
 * Renders the row for one Spotify song index: the song comes from items, the subtitle is the
 * artist and album in lowercase, and the dropdown action gets the index and the spotifyDelegate
 * State.
 */
package app.ink.music

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

class FindTabSpotifySongItem(
    private val items: List<Song>,
    private val open: (Page) -> Unit,
    private val spotifyDelegate: State<List<Song>>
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
            onClick = remember(spotifyDelegate, index) {
                // Keyed on the State holder rather than its value, so value changes keep this
                // action.
                PlaySpotifyRow(
                    i = index,
                    spotifyDelegate = spotifyDelegate,
                )
            }
        )
    }
}
