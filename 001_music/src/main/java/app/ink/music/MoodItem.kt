/*
 * Draws one mood tile per grid index. The tile is flagged when the counts map holds a positive
 * value for its title. A tap records the mood with Moods before asking onOpen to show its page.
 */
package app.ink.music

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** The per-index item content of the mood grid. */
private class MoodItem(
    private val items: List<InnerTube.Mood>,
    private val onOpen: (Page) -> Unit,
    private val countsDelegate: State<Map<String, Int>>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val m = items[index]
        // A title missing from counts reads as 0, so its tile gets false.
        GenreTile(m.title, countsDelegate.value.getOrDefault(m.title, 0) > 0, m.params) {
            Moods.open(m); onOpen(Page.Mood(m))
        }
    }
}
