/*
 * Builds the podcast tab as a two-column lazy grid whose contents come from state flows in Pods
 * and Progress. Collecting each flow as Compose state makes the grid recompose whenever follows,
 * episodes, top shows, search results or playback positions change. A search query short-circuits
 * the builder, so search results and browse sections never appear together.
 */
package app.ink.music

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// The podcasts tab: search results while a query of two or more characters is typed, otherwise
// fresh episodes, followed shows and top shows.
@Composable
fun PodcastsTab(open: (Page) -> Unit) {
    val following by Pods.follows.collectAsState()
    val fresh by Pods.episodes.collectAsState()
    val top by Pods.top.collectAsState()
    // A null list means the search is still loading, while an empty list means it finished with no
    // matches.
    val found by Pods.found.collectAsState()
    // Maps episode ids to saved positions, and an episode with no entry starts at 0.
    val places by Progress.places.collectAsState()
    val now by rememberNow()

    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        contentPadding = PaddingValues(start = gutter, end = gutter, top = topInset, bottom = tail),
        horizontalArrangement = Arrangement.spacedBy(gap),
        verticalArrangement = Arrangement.spacedBy(gap)
    ) {
        // The stable key keeps the search box as the same grid item when the sections below it
        // appear or vanish, so its state survives.
        item(key = "find", span = { GridItemSpan(2) }) { FindShow() }

        // Searching swaps the browse sections for results.
        if (showQuery.trim().length >= 2) {
            // A delegated property can't be smart-cast, so it is copied into a local before the
            // null check.
            val f = found
            if (f == null) item(span = { GridItemSpan(2) }) { Loading() }
            else if (f.isEmpty()) item(span = { GridItemSpan(2) }) { NoResults() }
            else items(f, key = { it.feed }) { ShowCell(it, open) }
            // Ends the grid builder early, so none of the browse sections are added while
            // searching.
            return@LazyVerticalGrid
        }

        // Fresh episodes are the thing to read first, so they sit above the shows you follow.
        if (fresh.isNotEmpty()) {
            item(key = "freshHead", span = { GridItemSpan(2) }) { FreshHead(fresh) }
            // All fresh episodes sit in one full-width item, so they compose together in a Column
            // rather than lazily one by one.
            item(key = "fresh", span = { GridItemSpan(2) }) {
                Column {
                    fresh.forEach { e ->
                        EpisodeRow(e, places[e.id] ?: 0L, withShow = true, on = now?.id == e.id, open = open)
                    }
                }
            }
        }

        // Shows you follow come next.
        if (following.isNotEmpty()) {
            item(key = "yoursHead", span = { GridItemSpan(2) }) { YoursHead(following) }
            // Compose requires every key in the grid to be unique.
            items(following, key = { it.feed }) { ShowCell(it, open) }
        }

        // Top shows always close the list.
        item(key = "topHead", span = { GridItemSpan(2) }) { TopHead(following) }
        val t = top
        if (t == null) item(span = { GridItemSpan(2) }) { Loading() }
        else items(t, key = { it.feed }) { ShowCell(it, open) }
    }
}

// One show: its cover as a square, then its title and author.
@Composable
private fun ShowTile(s: Podcasts.Show, onClick: () -> Unit) = Surface {
    // A null indication means taps draw no ripple.
    Column(Modifier.clickable(remember { MutableInteractionSource() }, indication = null, onClick = felt(onClick = onClick))) {
        // The cover is rebuilt only when the feed or its art changes.
        CoverOf(remember(s.feed, s.art) { Pods.face(s) }, s.title, Modifier.fillMaxWidth().aspectRatio(1f), 400)
        Spacer(Modifier.height(8.dp))
        UnderCover(s.title, s.author)
    }
}
