/*
 * Draws one lazy-list row for a Server.Playlist, showing its name and reported song count. Tapping
 * the row runs a remembered ServerPlaylistClick built from the same inputs plus the shared busy
 * and said states.
 */
package app.ink.music

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

class AddToPlaylistItem8(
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
        // The item at contentIndex must be a Server.Playlist, or this cast throws.
        val pl = (items[contentIndex] as Server.Playlist)
        // The click handler is rebuilt only when one of its inputs changes.
        val onClick = remember(scope, song, onDone, pl, songs) {
            ServerPlaylistClick(pl, songs, scope, busy, said, song, onDone)
        }
        // The count comes from the playlist's count field, not from a list, and only exactly 1 is
        // singular: 1 gives "1 song", 12 gives "12 songs".
        ListChoice(
            pl.name,
            "${pl.count} " + if (pl.count == 1) "song" else "songs",
            onClick,
        )
    }
}
