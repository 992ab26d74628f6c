/*
 * Draws the mixtape at a grid index as a full-width SignalTile, whose tap runs a
 * RadioTabSignalAction for that index.
 */
package app.ink.music

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/** Shows one mixtape tile of the radio tab grid. */
class RadioTabGridItem(
    private val items: List<Pair<Song, String>>,
    private val mixtapesDelegate: State<List<Pair<Song, String>>>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyGridItemScope, it: Int) {
        // The index must be within items.
        val (s, said) = items[it]
        // The tap action is remembered per state and index, so recompositions reuse one
        // instance until either changes.
        SignalTile(
            station = s,
            said = said,
            modifier = Modifier.fillMaxWidth(),
            onClick = remember(mixtapesDelegate, it) { RadioTabSignalAction(it, mixtapesDelegate) },
        )
    }
}
