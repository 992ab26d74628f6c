/*
 * Draws one mood tile of the mood grid. The tile is flagged when the counts map holds a positive
 * value for its title. A tap records the mood with Moods before asking onOpen to show its page.
 */
package app.ink.music

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** One mood of the mood grid. */
@Composable
internal fun MoodItem(m: InnerTube.Mood, onOpen: (Page) -> Unit, counts: Map<String, Int>) {
    // A title missing from counts reads as 0, so its tile gets false.
    GenreTile(m.title, counts.getOrDefault(m.title, 0) > 0, m.params) {
        Moods.open(m); onOpen(Page.Mood(m))
    }
}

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
