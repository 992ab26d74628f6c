/*
 * Collects song ids and scrolls the list to the matching song with two rows above it; unknown ids
 * are ignored.
 */
package app.ink.music

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector

private class SongsScroller(
    private val songs: List<Song>,
    private val list: LazyListState,
) : FlowCollector<String> {
    override suspend fun emit(id: String) {
        val i = songs.indexOfFirst { it.id == id }
        // Index 5 scrolls to 3, while indices 0 and 1 clamp to 0.
        if (i >= 0) list.animateScrollToItem((i - 2).coerceAtLeast(0))
    }
}
