/*
 * Click handler for an account album: it passes the album's title, not a name, to addToPagePut
 * with the stored scope, state, song and callback.
 */
package app.ink.music

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// on click, puts the songs into an existing account album
class TubeAlbumClick(private val pl: TubeAlbum,
                     private val songs: List<Song>,
                     private val scope: CoroutineScope,
                     private val busy: MutableState<Boolean>,
                     private val said: MutableState<String?>,
                     private val song: Song,
                     private val onDone: () -> Unit) : () -> Unit {
    override operator fun invoke() =
        addToPagePut(scope, busy, said, song, onDone, pl.title) {
            // Calls TubeAccount.addTo once per song, even after one fails.
            addSongsToTubeAlbum(pl, songs)
        }
}
