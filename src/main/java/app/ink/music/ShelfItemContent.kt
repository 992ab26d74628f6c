/*
 * Shows a shelf item as a 176 dp tile, fetching cover art when the item lacks it.
 */
package app.ink.music

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** One item in a New Releases shelf row: its cover art is produced per item and copied into the shown pick. */
private class ShelfItemContent(
    private val items: List<Any>,
    private val open: (Page) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each entry in items must be a Picks.Shown, or this cast throws.
        val s = items[index] as Picks.Shown
        // Restarts when s changes; the art is looked up only when s.art is null.
        val art by produceState(s.art, s) { if (s.art == null) loadPickArt(s) }
        Box(Modifier.width(176.dp), contentAlignment = Alignment.TopStart) {
            // Both the pick and the item get the produced art; rebuilt only when s or art changes.
            val shown = remember(s, art) { s.copy(pick = s.pick.copy(art = art), art = art) }
            PickTile(shown, open)
        }
    }
}
