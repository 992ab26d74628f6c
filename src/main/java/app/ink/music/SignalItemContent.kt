/*
 * Renders one signal row entry as a 170 dp wide tile, with the song and its text taken from the
 * pair stored at that index.
 */
package app.ink.music

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Item content of the signal row: each song shown as a tile with its accompanying text. */
class SignalItemContent(
    private val items: List<Any?>,
    private val mixtapes: State<Map<String, String>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        @Suppress("UNCHECKED_CAST")
        val (song, said) = items[index] as Pair<Song, String>
        // Keyed on index, entry and row, so the click action is rebuilt when any of them or the
        // mixtapes state object changes. A tap plays the mixtape with the others of the row.
        val onClick = remember(mixtapes, index, song, said, items) { { NtsRadio.play(song to said, items.filterIsInstance<Pair<Song, String>>()) } }
        SignalTile(song, said, Modifier.width(170.dp), onClick)
    }
}
