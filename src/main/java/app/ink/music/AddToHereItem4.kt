/*
 * Draws one lazy-list row for a HereLists.Mine entry, showing its name and song count. Tapping the
 * row runs a remembered AddToHereListClick built from the same inputs plus the shared busy and said
 * states.
 */
package app.ink.music

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

class AddToHereItem4(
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
        // The item at contentIndex must be a HereLists.Mine, or this cast throws.
        val m = (items[contentIndex] as HereLists.Mine)
        // The click handler is rebuilt only when one of its inputs changes.
        val onClick = remember(scope, song, onDone, m, songs) {
            AddToHereListClick(m, songs, scope, busy, said, song, onDone)
        }
        // The subtitle is singular only for exactly one song: a size of 1 gives "1 song", while 0
        // or 3 give "0 songs" or "3 songs".
        ListChoice(
            m.name,
            "${m.songs.size} " + if (m.songs.size == 1) "song" else "songs",
            onClick,
        )
    }
}
