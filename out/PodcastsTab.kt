/*
 * Builds the podcasts tab as a single adaptive grid with a show search, fresh episodes, saved
 * places and top shows. Data comes from Pods state flows collected here and from two produceState
 * loaders that run on the IO dispatcher. A null loader value means the data is still loading and
 * shows a bouncing loader. Show tiles open a show page through the open callback, and episode
 * cards either toggle the player or start that episode.
 */
package app.ink.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Held at file level rather than remembered, so the typed query survives leaving and re-entering
 * the tab and is shared by every PodcastsTab call.
 */
private var showQuery by mutableStateOf("")

@Composable
fun PodcastsTab(open: (Page) -> Unit) {
    val following by Pods.following.collectAsState()
    val fresh by Pods.fresh.collectAsState()
    val places by Pods.places.collectAsState()
    val now by Player.now.collectAsState()
    // Keyed on Unit, so refresh runs once each time the tab enters composition.
    LaunchedEffect(Unit) { Pods.refresh() }
    // Reload whenever the current song or play state changes.
    LaunchedEffect(now?.song?.id, now?.playing) { Pods.load() }

    // Stays null, and so shows the loader, until billboard returns.
    val top by produceState<List<Podcasts.Show>?>(null) { value = withContext(Dispatchers.IO) { Pods.billboard() } }
    // Keyed on showQuery, so each keystroke cancels the pending run and only a 450 ms pause in
    // typing reaches search. A trimmed query under two characters, such as " a ", resets to null
    // without searching.
    val found by produceState<List<Podcasts.Show>?>(null, showQuery) {
        val q = showQuery.trim()
        if (q.length < 2) { value = null; return@produceState }
        delay(450)
        value = withContext(Dispatchers.IO) { Pods.search(q) }
    }

    val grid = pageGrid()
    LazyVerticalGrid(
        columns = GridCells.Adaptive(176.dp),
        modifier = Modifier.fillMaxSize().feather(grid),
        state = grid,
        contentPadding = PaddingValues(start = SIDE, top = 6.dp, end = SIDE, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            SectionHeader("<podcasts>")
            SearchField(showQuery, "find a show\u2026") { showQuery = it }
        }
        if (showQuery.trim().length >= 2) {
            item(span = { GridItemSpan(maxLineSpan) }) { SectionHeader("<shows>") }
            if (found == null) item(span = { GridItemSpan(maxLineSpan) }) { BouncingNoteLoader() }
            else items(found.orEmpty(), key = { "f-${it.id}" }) { ShowTile(it) { open(Page.Show(it.id, null)) } }
        }
        // With no followed shows, the same fresh list is labelled as arrivals since joining.
        if (fresh.isNotEmpty() || !following.isEmpty) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                SectionHeader(if (following.isEmpty) "<since you joined>" else "<fresh from your shows>")
            }
            // Key prefixes keep one show or episode id in several sections from clashing as
            // duplicate grid keys. Tapping the episode already loaded as the pod track toggles
            // play or pause and swallows any failure. Any other episode is started.
            items(fresh, key = { "pf-${it.first.id}" }) { (ep, show) ->
                EpisodeCard(ep, show, onOpen = { open(Page.Show(show.id, null)) },
                    onTap = { if (now?.onPlayer == true && now?.mood == Mood.POD && now?.song?.id == ep.song().id) runCatching { Podly.player().playPause() } else Podly.playEpisode(ep, show) })
            }
        }
        item(span = { GridItemSpan(maxLineSpan) }) { SectionHeader("<places>") }
        items(places, key = { "p-${it.id}" }) { ShowTile(it) { open(Page.Show(it.id, null)) } }
        item(span = { GridItemSpan(maxLineSpan) }) {
            // While a query is typed, this list is titled as trending.
            SectionHeader(if (showQuery.isBlank()) "<top shows>" else "<trending>")
        }
        if (top == null) item(span = { GridItemSpan(maxLineSpan) }) { BouncingNoteLoader() }
        else items(top.orEmpty(), key = { "t-${it.id}" }) { ShowTile(it) { open(Page.Show(it.id, null)) } }
    }
}
