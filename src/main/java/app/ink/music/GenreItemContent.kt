/*
 * Renders one genre grid cell from a shared list; every item at a rendered index must be an
 * InnerTube.Mood, or the cast throws.
 */
package app.ink.music

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/** One genre grid cell: a tile for the mood at the index, marked when it has a count; a tap
 *  opens the mood and its page. */
class GenreItemContent(
    private val items: List<Any?>, private val open: (Page) -> Unit, private val countsState: State<Map<String, Int>>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val m = items[index] as InnerTube.Mood
        // Keyed on the mood and callback, so the tile gets a stable click lambda across
        // recompositions.
        val onClick = remember(m, open) {
            {
                Moods.open(m)
                open(Page.Mood(m))
            }
        }
        // A title missing from the counts map counts as zero, leaving the tile unmarked.
        GenreTile(m.title, (countsState.value[m.title] ?: 0) > 0, m.params, onClick)
    }
}
