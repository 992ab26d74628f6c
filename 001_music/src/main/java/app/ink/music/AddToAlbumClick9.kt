/*
 * Click handler for a youtube music playlist: invoking it passes the stored scope, busy and said
 * state, song, onDone and the playlist's title to addToPagePut, along with a block that adds the
 * songs.
 */
package app.ink.music

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// on click, puts the songs into one of your youtube music playlists
class AddToAlbumClick9(private val pl: TubeAlbum,
        private val songs: List<Song>,
        private val scope: CoroutineScope,
        private val busy: MutableState<Boolean>,
        private val said: MutableState<String?>,
        private val song: Song,
        private val onDone: () -> Unit) : () -> Unit {
    override operator fun invoke() =
        addToPagePut(scope, busy, said, song, onDone, pl.title) {
            addSongsToTubeAlbum(pl, songs)
        }
}
