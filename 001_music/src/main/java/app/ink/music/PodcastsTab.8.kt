/*
 * Builds the grid items of the podcasts tab: section headers, a list of new episodes, and the span
 * and key helpers the grid uses. Each composable reads the Compose State it is given while
 * composing, so it is redrawn when that value changes. The play shortcut and the episode list both
 * take the first eight of the same list, so they cover the same episodes.
 */
package app.ink.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Header of the new-episodes block, with a shortcut that plays the first eight of them. */
@Composable
private fun LazyGridItemScope.newEpisodesHeader(fresh: State<List<Song>>) {
    Section("NEW EPISODES", "from the shows you follow", Modifier.padding(top = 20.dp)) {
        // The lambda is remembered per State holder and reads fresh.value only when clicked, so it
        // plays the list as it is at click time; with five episodes, take(8) yields all five.
        Word(
            "play them",
            pixel(14.sp),
            gap = 8.dp,
            onClick = remember(fresh) { { Player.play(fresh.value.take(8)) } }
        )
    }
}

/** The first eight new episodes, each with its saved position and whether it is playing now. */
@Composable
private fun LazyGridItemScope.newEpisodes(
    fresh: State<List<Song>>,
    open: (Page) -> Unit,
    places: State<Map<String, Long>>,
    now: State<Player.Now?>
) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // An episode with no entry in places starts at 0; the playing flag compares ids and is
        // false when nothing is playing.
        fresh.value.take(8).forEach { e ->
            EpisodeRow(e, places.value[e.id] ?: 0L, true, now.value?.song?.id == e.id, open)
        }
    }
}

/** Header above the followed shows. */
@Composable
private fun LazyGridItemScope.yourShowsHeader(following: State<List<Podcasts.Show>>) {
    Section("YOUR SHOWS", "${following.value.size} followed", Modifier.padding(top = 20.dp))
}

/** Header above the chart; the subtitle nudges towards following when nothing is followed yet. */
@Composable
private fun LazyGridItemScope.listenedToMostHeader(following: State<List<Podcasts.Show>>) {
    Section(
        "LISTENED TO MOST",
        if (following.value.isEmpty()) "follow a show and its new episodes are here first" else "right now, everywhere",
        Modifier.padding(top = 20.dp)
    )
}

/** Headers and lists take the whole row of the grid. */
private fun LazyGridItemSpanScope.fullLine(): GridItemSpan = GridItemSpan(maxLineSpan)

/** Grid key of a followed show; the prefix keeps it apart from the same show in the chart. */
private fun followedKey(it: Podcasts.Show): Any = "y" + it.feed

/** Grid key of a chart show. */
private fun topKey(it: Podcasts.Show): Any = "t" + it.feed
