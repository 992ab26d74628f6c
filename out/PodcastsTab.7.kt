/*
 * Builds the podcasts tab, where a search query drives a debounced search and the open show drives
 * an overlay page. The tab holds followed shows, cached episodes, playback positions and the
 * player snapshot in remembered state, and reloads them on first show, when the show page closes,
 * when the episode count changes, and on a 25-second loop. One outer grid stacks three full-width
 * shelves: fresh episodes grouped by show, followed show posters, and charts or search results.
 * ShowPage and KeptToast share the undo and toast state with the episode rows, so keeping an
 * episode anywhere can be undone from one toast.
 */
package app.ink.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Shows an episode's notes as lowercase scrolling text, or a short placeholder when there are
 * none.
 */
@Composable
fun EpisodeNotes(id: String, modifier: Modifier = Modifier) {
    // Keyed on id, so the notes are looked up again only when a different episode is shown.
    val text = remember(id) { Pods.notes(id) }
    if (text.isBlank()) {
        BasicText("no notes with this episode", modifier, style = pixel(13.sp, Ink.mid)); return
    }
    val scroll = rememberScrollState()
    // The same scroll state goes to the outer box's modifier and to the text's verticalScroll, so
    // the box can follow the text's scroll position.
    Box(modifier.feather(scroll), contentAlignment = Alignment.TopStart) {
        // The 40dp bottom padding lets the last line scroll up past the lower edge.
        BasicText(
            text.lowercase(), Modifier.widthIn(max = READ).fillMaxWidth()
                .verticalScroll(scroll).padding(bottom = 40.dp),
            style = pixel(13.sp, Ink.ink).copy(lineHeight = 21.sp),
        )
    }
}

/**
 * One line a host wrote about the show, typed like a margin note. Shown only when,
 * with the markup stripped, there is enough prose left to be a description.
 */
@Composable
private fun ShowLine(text: String?, maxw: Dp) {
    if (text.isNullOrBlank()) return
    // Tags become a space rather than nothing, so words in adjacent tags don't fuse. Entities are
    // unescaped only after the tags are stripped, so an escaped bracket survives as text. For
    // example, "<p>Weekly</p><p>talk</p>" gives "Weekly talk".
    val clean = unescapeHtml(text.replace(Regex("<[^>]*>"), " ").replace(Regex("\\s+"), " ").trim())
    // Too short to be a line a host wrote. Skip it: blank space is cleaner than a tag.
    if (clean.length < 24) return
    Box(Modifier.padding(horizontal = pad, vertical = 2.dp)) {
        // Quoted and lowercased, and cut to three lines whatever its length.
        PixelText("\"${clean.lowercase()}\"", Modifier.widthIn(max = maxw), size = 12.sp, color = Ink.mid, lineHeight = 19.sp, maxLines = 3)
    }
}

/** Slice a library of podcasts by the shows they belong to, in the shelf's order. */
internal fun followed(all: List<Song>, podShows: List<Podcasts.Show>): Map<Podcasts.Show, List<Song>> {
    // Episodes are matched to shows only by uploader name equalling the show name, so two shows
    // with one name get the same list.
    val byShow = all.groupBy { it.uploader }
    // Shows with no episodes are dropped, and toMap keeps podShows order. Shows [A, B, C] with
    // episodes only for A and C give {A, C}.
    return podShows.mapNotNull { s -> byShow[s.name]?.takeIf { it.isNotEmpty() }?.let { s to it } }.toMap()
}

/**
 * q is the shared search text (null or blank means charts). open is the show whose page is
 * overlaid (null means none).
 */
@Composable fun PodcastsTab(cols: Int, q: MutableState<String?>, open: MutableState<Podcasts.Show?>) {
    val following = remember { mutableStateOf(Pods.shows()) }
    // The podcasts you have kept, sliced by the show they belong to, only for the shows
    // you actually follow.
    val fresh = remember { mutableStateOf(PlayLib.cachedPodcasts()) }
    // Recomputed only when a new list is assigned to either state, which every reload below does.
    val kept = remember(fresh.value, following.value) { followed(fresh.value, following.value) }

    var top by remember { mutableStateOf<List<Podcasts.Show>?>(null) }
    var found by remember { mutableStateOf<List<Podcasts.Show>>(emptyList()) }
    var busy by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf<String?>(null) }
    val places = remember { mutableStateOf(PlayLib.positions()) }
    val now = remember { mutableStateOf(Player.snapshot()) }
    // A blank or null query is searched as the empty string. On failure found becomes empty and
    // note takes the error message. busy is cleared either way, unless the query has changed
    // since, in which case the result is dropped.
    fun reload() {
        busy = true
        if (!q.value.isNullOrBlank() || top != null) note = null
        app.ink.music.vendor.AppState.scope.launch {
            val asked = q.value.orEmpty()
            val hit = Podcasts.search(asked)
            if (asked != q.value.orEmpty()) return@launch
            hit.onFailure { note = it.message ?: "that did not work" }
            found = hit.getOrDefault(emptyList()); busy = false
        }
    }

    // The last kept episode, so it can be undone, and a short message for the toast.
    val undo = remember { mutableStateOf<UndoDelete?>(null) }
    val toast = remember { mutableStateOf<String?>(null) }

    // Say a failed download here, so it can be tried again.
    LaunchedEffect(Unit) {
        // Each failure's second element is lowercased and cut to 72 characters before it reaches
        // the toast.
        EpisodeSave.failures.collect {
            toast.value = "${it.second.lowercase().take(72)} · did not save"
        }
    }

    // Runs once, on first composition.
    LaunchedEffect(Unit) {
        /* Load from disk, then the charts, and say so when they can't be reached. */
        if (following.value.isNotEmpty()) following.value = Pods.shows()
        fresh.value = PlayLib.cachedPodcasts()
        // An empty chart list is treated as unreachable unless nothing is followed or kept.
        val t = Pods.top()
        if (t.isNotEmpty()) top = t
        else if (following.value.isEmpty() && fresh.value.isEmpty()) {
            // Fallback charts are built from cached episodes grouped by uploader. Shows without a
            // feed are dropped and at most 24 are kept.
            top = fresh.value.groupBy { it.uploader }
                .map { (name, eps) -> Podcasts.show(eps.firstOrNull()?.feedXml ?: "", name, eps.size) }
                .filter { it.feed.isNotBlank() }.take(24)
        }
        // top stays null only when the charts came back empty and something is followed or kept.
        if (top == null) note = "couldn't reach the charts"
        fresh.value = PlayLib.cachedPodcasts()
        places.value = PlayLib.positions()
        if (q.value.isNullOrBlank()) reload()
    }
    // Also runs on first composition with null. After that, closing the show page rereads
    // everything the page may have changed.
    LaunchedEffect(open.value) {
        if (open.value == null) {
            following.value = Pods.shows()
            fresh.value = PlayLib.cachedPodcasts()
            places.value = PlayLib.positions()
        }
    }
    // When the number of kept episodes changes, refresh the feeds once.
    val justKept = fresh.value.size
    // Keyed on the count, so it runs on first composition and again when an episode is kept or
    // removed. Going from 5 to 6 episodes restarts it, and a count of 0 skips the refresh.
    LaunchedEffect(justKept) {
        if (justKept > 0) {
            app.ink.music.vendor.AppState.scope.launch() {
                Pods.refresh()
                fresh.value = PlayLib.cachedPodcasts()
            }
        }
    }
    // A slow heartbeat, so the fresh and in-progress rows advance while you stand on it.
    LaunchedEffect(Unit) {
        // Repeats every 25 seconds until the tab leaves composition. It does nothing while no show
        // is followed.
        while (true) {
            delay(25_000)
            val s = following.value
            if (s.isNotEmpty()) {
                s.forEach { Pods.refresh(read = it) }
                fresh.value = PlayLib.cachedPodcasts()
                places.value = PlayLib.positions()
            }
        }
    }
    // A search is not live per keystroke: wait out the typing, then ask once.
    LaunchedEffect(Unit) {
        // collectLatest cancels the pending delay when q changes, so typing "jazz" quickly sends
        // one search, 360ms after the last key. The initial value also emits, so one search runs
        // on open.
        snapshotFlow { q.value }
            .collectLatest {
                delay(360)
                reload()
            }
    }

    // Mirrors every player state into now, which the rows use to mark what is playing.
    LaunchedEffect(Unit) { Player.state.collect { now.value = it } }

    Box(Modifier.fillMaxSize()) {
        val listState = rememberLazyGridState()
        // Shows with the most kept episodes come first.
        val byNewest = { s: Podcasts.Show -> kept[s]?.size ?: 0 }
        LazyVerticalGrid(
            GridCells.Fixed(cols),
            state = listState,
            contentPadding = PaddingValues(
                start = pad, top = 18.dp, end = pad,
                bottom = gridBottom
            ),
            verticalArrangement = Arrangement.spacedBy(30.dp),
            horizontalArrangement = Arrangement.spacedBy(pad),
            modifier = Modifier.fillMaxSize(),
        ) {
            // Kept episodes of the shows you follow; absent until there is one.
            if (kept.isNotEmpty()) item(span = { GridItemSpan(maxLineSpan) }) {
                Shelf("fresh episodes") {
                    val editions = kept.entries
                        .sortedBy { byNewest(it.key) }.reversed()
                    // The nested lazy grid must get a bounded height inside the outer lazy grid.
                    // Compose rejects an infinite height here, hence the 360dp cap.
                    Box(Modifier.heightIn(max = 360.dp)) {
                        LazyVerticalGrid(
                            GridCells.Fixed(cols),
                            contentPadding = PaddingValues(bottom = 100.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            modifier = Modifier.fillMaxSize(),
                        ) {
                            // One row per show, keyed by feed, with its episodes newest first.
                            // Keeping an episode stores the UndoDelete that KeptToast offers to
                            // reverse.
                            items(editions, key = { it.key.feed }, contentType = { "edition" }) { (show, eps) ->
                                EpisodeRow(
                                    show, eps.sortedByDescending { it.published },
                                    exposure = places.value,
                                    active = now.value.meta?.podcast == true,
                                    nowName = now.value.meta?.title,
                                    onTap = { ep -> Player.play(ep); open.value = null },
                                    onLike = { ep -> PlayLib.toggleLike(ep); fresh.value = PlayLib.cachedPodcasts() },
                                    onKeep = { ep -> undo.value = Pods.keep(ep); fresh.value = PlayLib.cachedPodcasts(); Unit },
                                    onClose = { open.value = show },
                                    maxw = contentMax / cols,
                                )
                            }
                        }
                    }
                }
            }
            // Shows you follow, strongest look: posters, not text.
            if (following.value.isNotEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Shelf("following") {
                        // The 999dp cap bounds this nested grid for the same reason as the fresh
                        // episodes grid.
                        LazyVerticalGrid(
                            GridCells.Fixed(cols),
                            contentPadding = PaddingValues(0.dp),
                            verticalArrangement = Arrangement.spacedBy(26.dp),
                            horizontalArrangement = Arrangement.spacedBy(pad),
                            modifier = Modifier.heightIn(max = 999.dp), // manual height
                        ) {
                            // The "f" prefix is also used in PodcastGrid, but the two lists live
                            // in separate grids, so their keys never meet.
                            items(following.value, key = { "f" + it.feed }, contentType = { "followingCells" }) {
                                ShowCard(
                                    it,
                                    gridMaxw,
                                    onClick = { open.value = it })
                            }
                        }
                    }
                }
            }
            // Charts, or search results when there is a query; loading and failure are real rows.
            val rows = if (q.value.isNullOrBlank()) top else found
            item(span = { GridItemSpan(maxLineSpan) }) {
                Shelf(
                    when {
                        busy && rows.isNullOrEmpty() -> "looking..."
                        note != null && rows.isNullOrEmpty() -> note.orEmpty()
                        rows.isNullOrEmpty() -> if (q.value.isNullOrBlank()) "charts" else "nothing by that name"
                        !q.value.isNullOrBlank() -> "results for \"${q.value}\""
                        else -> "charts"
                    }
                ) { PodcastGrid(rows.orEmpty(), cols, gridMaxw) { open.value = it } }
            }
        }
        // Drawn after the grid in the same Box, so the page lies over it. onChanged rereads the
        // three disk-backed states the page can alter.
        if (open.value != null) ShowPage(
            open.value!!, cols, places.value, now.value,
            toast = toast,
            onGone = { open.value = null },
            onChanged = {
                fresh.value = PlayLib.cachedPodcasts(); following.value = Pods.shows(); places.value = PlayLib.positions()
            },
            undo = undo,
        )
        // Always composed. It shows itself from the shared undo and toast values.
        KeptToast(undo = undo, toast = toast)
    }
}

@Composable fun PodcastGrid(
    shows: List<Podcasts.Show>,
    cols: Int,
    gridMaxw: Dp,
    onClick: (Podcasts.Show) -> Unit,
) {
    Shelf("", pad / 2, gridMaxw) {
        // Ceiling division: 7 shows in 3 columns need 3 rows, and no shows give a height of 0.
        // cols must be above zero.
        val rows = (shows.size + cols - 1) / cols
        // A fixed height of rows times gridH gives the nested grid the bounded size the outer grid
        // requires.
        Box(Modifier.height(rows * gridH)) {
            LazyVerticalGrid(
                GridCells.Fixed(cols),
                contentPadding = PaddingValues(0.dp),
                verticalArrangement = Arrangement.spacedBy(26.dp),
                horizontalArrangement = Arrangement.spacedBy(pad),
                modifier = Modifier.fillMaxSize(),
            ) {
                items(shows, key = { "f" + it.feed }, contentType = { "podcastGridCell" }) { ShowCard(it, gridMaxw, onClick = { onClick(it) }) }
            }
        }
    }
}
