/*
 * Draws one mood tile of the mood grid. The tile is flagged when the counts map holds a positive
 * value for its title. A tap records the mood with Moods before asking onOpen to show its page.
 */
package app.ink.music

import androidx.compose.runtime.Composable

/** One mood of the mood grid. */
@Composable
internal fun MoodItem(m: InnerTube.Mood, onOpen: (Page) -> Unit, counts: Map<String, Int>) {
    // A title missing from counts reads as 0, so its tile gets false.
    GenreTile(m.title, counts.getOrDefault(m.title, 0) > 0, m.params) {
        Moods.open(m); onOpen(Page.Mood(m))
    }
}
