/*
 * Draws one lazy-list row for a TubeAlbum, with its title above its artist. Tapping the row runs a
 * remembered TubeAlbumClick built from the same inputs plus the shared busy and said states.
 */
package app.ink.music

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

class AddToAlbumItem12(
    private val items: List<Any?>,
    private val scope: CoroutineScope,
    private val song: Song,
    private val onDone: () -> Unit,
    private val songs: List<Song>,
    private val busy: MutableState<Boolean>,
    private val said: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, contentIndex: Int) {
        // The item at contentIndex must be a TubeAlbum, or this cast throws.
        val pl = (items[contentIndex] as TubeAlbum)
        val title = pl.title
        // The artist appears in lowercase, so "Some Band" shows as "some band".
        val artist = pl.artist.lowercase()
        // The click handler is rebuilt only when one of its inputs changes.
        val onClick = remember(scope, song, onDone, pl, songs) {
            TubeAlbumClick(pl, songs, scope, busy, said, song, onDone)
        }
        ListChoice(
            title,
            artist,
            onClick,
        )
    }
}
