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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import java.util.Locale
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.runtime.State
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import kotlin.math.abs

// The podcasts tab: search results while a query of two or more characters is typed, otherwise
// fresh episodes, followed shows and top shows.
@Composable
fun PodcastsTab(open: (Page) -> Unit) {
    val followingState = Pods.following.collectAsState()
    val following by followingState
    val freshState = Pods.fresh.collectAsState()
    val fresh by freshState
    val top by Pods.top.collectAsState()
    // A null list means the search is still loading, while an empty list means it finished with no
    // matches.
    val found by Pods.found.collectAsState()
    // Maps episode ids to saved positions, and an episode with no entry starts at 0.
    val places by Pods.places.collectAsState()
    val now by Player.now.collectAsState()
    // Shows what is kept at once, then reads the chart and the followed feeds.
    LaunchedEffect(Unit) { Pods.refresh() }
    // Each keystroke asks again; Pods.find waits out fast typing.
    LaunchedEffect(showQuery) { Pods.find(showQuery) }

    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        contentPadding = PaddingValues(start = SIDE, end = SIDE, top = 6.dp, bottom = 32.dp),
        horizontalArrangement = Arrangement.spacedBy(20.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp)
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
            else items(f, key = { it.feed }) { ShowTile(it) { open(Page.Show(it.feed, it)) } }
            // Ends the grid builder early, so none of the browse sections are added while
            // searching.
            return@LazyVerticalGrid
        }

        // Fresh episodes are the thing to read first, so they sit above the shows you follow.
        if (fresh.isNotEmpty()) {
            item(key = "freshHead", span = { GridItemSpan(2) }) { newEpisodesHeader(freshState) }
            // The first eight fresh episodes sit in one full-width item, so they compose together in a Column
            // rather than lazily one by one.
            item(key = "fresh", span = { GridItemSpan(2) }) {
                Column {
                    fresh.take(8).forEach { e ->
                        EpisodeRow(e, places[e.id] ?: 0L, withShow = true, on = now?.song?.id == e.id, open = open)
                    }
                }
            }
        }

        // Shows you follow come next.
        if (following.isNotEmpty()) {
            item(key = "yoursHead", span = { GridItemSpan(2) }) { yourShowsHeader(followingState) }
            // Compose requires every key in the grid to be unique, and a followed show can be in the chart too.
            items(following, key = ::followedKey) { ShowTile(it) { open(Page.Show(it.feed, it)) } }
        }

        // Top shows always close the list.
        item(key = "topHead", span = { GridItemSpan(2) }) { listenedToMostHeader(followingState) }
        val t = top
        if (t == null) item(span = { GridItemSpan(2) }) { Loading() }
        else items(t, key = ::topKey) { ShowTile(it) { open(Page.Show(it.feed, it)) } }
    }
}

// One show: its cover as a square, then its title and author.
@Composable
private fun ShowTile(s: Podcasts.Show, onClick: () -> Unit) {
    // A null indication means taps draw no ripple.
    Column(Modifier.clickable(remember { MutableInteractionSource() }, indication = null, onClick = felt(onClick = onClick))) {
        // The cover is rebuilt only when the feed or its art changes.
        CoverOf(remember(s.feed, s.art) { Pods.face(s) }, s.title, Modifier.fillMaxWidth().aspectRatio(1f), 400)
        Spacer(Modifier.height(8.dp))
        UnderCover(s.title, s.author)
    }
}

// While a search or the chart is still on its way.
@Composable
private fun Loading() = BasicText("finding...", style = pixel(14.sp, Ink.mid))

// A search that found no show.
@Composable
private fun NoResults() = BasicText("no show by that name", style = pixel(14.sp, Ink.mid))

// The show page's feed is still being read.
@Composable
private fun loadingMessage() = BasicText("reading the feed...", style = pixel(14.sp, Ink.mid))

// Nothing of the show could be read.
@Composable
private fun failedMessage() = BasicText("this feed couldn't be read", style = pixel(14.sp, Ink.mid))

/**
 * Held at file level rather than remembered, so the typed query survives leaving and re-entering
 * the tab and is shared by every PodcastsTab call.
 */
private var showQuery by mutableStateOf("")

/*
 * Builds the show search entry, with a caption, a large single-line field and a rule, all reading
 * and writing one shared showQuery value, so anything else that reads it sees every edit at once.
 */
// Show search field with a placeholder, a clear button while a query is typed, and a divider beneath.
@Composable
private fun FindShow() {
    Column(Modifier.fillMaxWidth().padding(top = 4.dp)) {
        BasicText("find a show, or paste its feed", style = pixel(12.sp, Ink.mid))
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives this Box all width left after the clear word, so the field narrows
            // while clear is shown.
            Box(Modifier.weight(1f)) {
                // Box stacks its children, so the field draws over this placeholder in the same
                // spot; the first typed character hides it.
                if (showQuery.isEmpty()) BasicText("SONG EXPLODER", style = headline(30.sp, Ink.dim))
                // The field keeps no text itself: each edit goes into showQuery, and recomposition
                // feeds it back.
                BasicTextField(
                    value = showQuery, onValueChange = { showQuery = it },
                    singleLine = true, textStyle = headline(30.sp), cursorBrush = SolidColor(Ink.ink),
                    modifier = Modifier.fillMaxWidth().typing(),
                )
            }
            // Resetting showQuery to empty brings back the placeholder and removes this clear word
            // together.
            if (showQuery.isNotEmpty()) Word("clear", pixel(13.sp, Ink.mid), Modifier.padding(start = 16.dp), 8.dp, { showQuery = "" })
        }
        Spacer(Modifier.height(6.dp))
        Box(Modifier.fillMaxWidth().height(1.dp).background(Ink.line))
    }
}

/*
 * Renders one podcast episode as a clickable row. A plain click plays only this episode, and a
 * right-click stores the pointer offset so the song menu opens there. The title colour and status
 * text depend on whether the episode has been heard and whether it is the one playing. The
 * trailing actions pass the episode to Player and Offline.
 */
// One episode row: its right-click menu, cover, title, and the play, queue and keep actions.
@Composable
private fun EpisodeRow(e: Song, place: Long, withShow: Boolean, on: Boolean, open: (Page) -> Unit) {
    // A negative place marks an episode as heard.
    val heard = place < 0
    // Where a right-click opened the song menu, or null while it is closed.
    var menuAt by remember { mutableStateOf<Offset?>(null) }
    // This interaction source is remembered and paired with a null indication, so clicking the row
    // shows no ripple or highlight.
    val play = remember { MutableInteractionSource() }
    Row(Modifier.fillMaxWidth().clickable(interactionSource = play, indication = null, onClick = felt { Player.play(listOf(e)) }).rightClick { menuAt = it }, verticalAlignment = Alignment.CenterVertically) {
        // The menu is composed only while menuAt holds an offset. Its dismiss callback sets menuAt
        // back to null, which removes the menu on the next recomposition.
        menuAt?.let { at ->
            SongMenu(e, open, null, at, on) { menuAt = null }
        }
        // Rows listed outside their show's page carry the show's cover.
        if (withShow) {
            CoverOf(e, e.album, Modifier.size(56.dp), 160)
            Spacer(Modifier.width(16.dp))
        }
        Column(Modifier.weight(1f)) {
            // A heard episode is dimmed unless it is playing. For example, place -1 with on false
            // gives Ink.dim, while on true keeps Ink.ink.
            BasicText(e.title.uppercase(), style = headline(17.sp, if (heard && !on) Ink.dim else Ink.ink), overflow = TextOverflow.Ellipsis, maxLines = 2)
            FlowRow(Modifier.padding(top = 4.dp), itemVerticalAlignment = Alignment.CenterVertically) {
                // The show's name opens its page.
                if (withShow) Word(e.album.lowercase() + " · ", pixel(12.sp, Ink.mid)) { Pods.page(e)?.let(open) }
                // While the episode plays, the status reads "playing" in full ink. Otherwise
                // Pods.said turns the place into the status text.
                BasicText(if (on) "playing" else Pods.said(e, place), style = pixel(12.sp, if (on) Ink.ink else Ink.mid), overflow = TextOverflow.Ellipsis, maxLines = 1)
                // the words follow the status beneath the title, so the title has the row's width;
                // they wrap where the row is narrow
                Word("play next", pixel(12.sp, Ink.dim), Modifier.padding(start = 16.dp), 8.dp) { Player.playNext(e) }
                Word("add to queue", pixel(12.sp, Ink.dim), Modifier.padding(start = 16.dp), 8.dp) { Player.add(e) }
                // Keeps the episode offline, showing progress while it downloads.
                val kept by Offline.kept.collectAsState()
                val keeping by Offline.keeping.collectAsState()
                // keeping maps episode ids to a download fraction, so n is null when this episode is not
                // downloading.
                val n = keeping[e.id]
                // Kept takes priority over progress. A fraction of 0.375 shows "37%" because toInt
                // truncates.
                Word(if (e.id in kept) "kept" else if (n != null) "${(n * 100).toInt()}%" else "keep", pixel(12.sp, if (e.id in kept) Ink.ink else Ink.dim), Modifier.padding(start = 16.dp), 8.dp) {
                    // Tapping a kept episode drops it. Tapping while its download is running does nothing,
                    // so a second download never starts.
                    if (e.id in kept) Offline.remove(listOf(e.id)) else if (n == null) Offline.keep(listOf(e))
                }
            }
        }
    }
}

/*
 * Shows one podcast: a fixed-width column on the left with the cover art, title, author, episode
 * count, follow toggle, a play-the-newest action and the description, and an episode list on the
 * right. One effect keyed on feed loads the show in two steps on the IO dispatcher, and every
 * state holder is keyed on feed too, so opening another feed starts again from its own first
 * value. The follow status and the per-episode places come from Pods flows. Player.now is
 * collected here and handed to showPageList. Drawing the list, including the failed state and how
 * far it reaches, is left to showPageList.
 */
/**
 * A show page. Starts from the show it was opened with, fills in the show and its episodes in the background, and marks the page failed when nothing could be read and no episodes are there.
 */
@Composable
fun ShowPage(feed: String, first: Podcasts.Show?, open: (Page) -> Unit, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Starts from the show passed in and returns to it whenever feed changes, because remember is
    // keyed on feed.
    var show by remember(feed) { mutableStateOf(first) }
    val episodesState = remember(feed) { mutableStateOf<List<Song>?>(null) }
    var episodes by episodesState
    val failedState = remember(feed) { mutableStateOf(false) }
    var failed by failedState

    // A non-null fetchShow result fills the page first, and a non-null readShow result then
    // replaces both show and episodes. When readShow gives null but fetchShow already gave
    // episodes, failed stays false.
    LaunchedEffect(feed) {
        // Each episode becomes a Song through Pods.song, together with the show it came from.
        withContext(Dispatchers.IO) { Pods.fetchShow(feed) }?.let { (heard, list) -> show = heard; episodes = list.map { Pods.song(heard, it) } }
        val read = withContext(Dispatchers.IO) { Pods.readShow(feed) }
        if (read != null) {
            val (full, eps) = read
            show = full
            episodes = eps.map { Pods.song(full, it) }
        } else if (episodes == null) failed = true
    }

    val following by Pods.following.collectAsState()
    // The follow toggle reads this value, which is recomputed on every new following list by
    // matching the feed.
    val isFollowing = following.any { it.feed == feed }
    val placesState = Pods.places.collectAsState()
    val places by placesState
    val nowState = Player.now.collectAsState()
    val now by nowState
    val shownEp = now?.song?.id
    val shownPlaying = now?.playing
    // Keyed only on the current song's id and its playing flag, so Pods.load runs again when
    // either one changes but not when other fields of now change.
    LaunchedEffect(shownEp, shownPlaying) { Pods.load() }

    // Starts at 60 for each feed and goes to showPageList as a state, so the list can change it.
    val shown = remember(feed) { mutableStateOf(60) }
    Column(Modifier.fillMaxSize()) {
        Close(onClose)

        Row(Modifier.fillMaxSize().padding(start = SIDE, top = 16.dp, end = SIDE)) {
            // THE FACE - art, then the word, then the way you keep it. It stays where it is.
            Column(Modifier.width(320.dp).fillMaxHeight().verticalScroll(rememberScrollState())) {
                // Keyed on feed and art, so Pods.face is called again only when one of them
                // changes.
                show?.let { CoverOf(remember(it.feed, it.art) { Pods.face(it) }, it.title, Modifier.size(320.dp), 800) }
                Spacer(Modifier.height(16.dp))

                // When the show is not known yet, the title is empty.
                BasicText((show?.title.orEmpty()).uppercase(), style = headline(30.sp), maxLines = 4, overflow = TextOverflow.Ellipsis)

                show?.author?.takeIf { it.isNotBlank() }?.let {
                    BasicText(it.lowercase(), style = pixel(14.sp), modifier = Modifier.padding(top = 8.dp))
                }

                episodes?.let { BasicText("${it.size} episodes", style = pixel(12.sp, Ink.mid), modifier = Modifier.padding(top = 4.dp)) }
                Spacer(Modifier.height(16.dp))

                // The toggle acts on the isFollowing value from the last composition and runs in
                // this page's coroutine scope.
                show?.let { s ->
                    Word(
                        if (isFollowing) "FOLLOWING" else "FOLLOW",
                        headline(22.sp, color = if (isFollowing) Ink.ink else Ink.mid),
                        Modifier, 8.dp
                    ) { scope.launch { if (isFollowing) Pods.unfollow(s) else Pods.follow(s) } }
                }
                // Picks the first episode whose place is missing, which counts as 0, or is not
                // negative. With places {a: -1, b: 120} and episodes [a, b, c], b is picked. When
                // no episode qualifies, the action is not shown.
                episodes?.firstOrNull { (places[it.id] ?: 0L) >= 0L }?.let { newest ->
                    Word("play the newest", pixel(14.sp), Modifier.padding(top = 8.dp), 8.dp) { Player.play(listOf(newest)) }
                }
                show?.about.orEmpty().takeIf { it.isNotBlank() }?.let {
                    BasicText(it.lowercase(), style = pixel(12.sp, Ink.mid).copy(lineHeight = 19.sp), modifier = Modifier.padding(top = 18.dp, bottom = 32.dp))
                }
            }

            Spacer(Modifier.width(40.dp))

            // THE EPISODES
            val lazyListState: LazyListState = pageList()
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxHeight().feather(lazyListState),
                state = lazyListState,
                contentPadding = PaddingValues(bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Receives every state it needs, so the episode rows, the failed state and the
                // shown count are all drawn there.
                showPageList(failedState, episodesState, shown, open, placesState, nowState)
            }
        }
    }
}

/*
 * Draws one row of episode controls that cycles playback speed, jumps back 15 seconds or ahead 30,
 * toggles play and skips to the next item by calling Player and Podcasts directly.
 */
// ── ui ────────────────────────────────────────────────────────────────

/**
 * Episode controls: play/pause, ± jumps, and the speed word.
 */
@Composable
fun EpisodeControls(n: Player.Now, modifier: Modifier = Modifier) {
    // The speed is read from Podcasts once; after that this local copy drives the label and is
    // written back through Player.speed on every tap.
    var speed by remember { mutableStateOf(Podcasts.speed) }
    // The list order is the tap order, and the cycle wraps to the start after the last entry.
    val steps = listOf(1f, 1.2f, 1.5f, 1.8f, 2f, 0.8f)
    Row(modifier, horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        // A speed not in the list gives indexOf -1, so the cycle restarts at 1; from 2 (index 4)
        // the next speed is 0.8, then (5+1)%6 wraps to 1.
        Word(
            speedSaid(speed),
            headline(20.sp, if (speed != 1f) Ink.ink else Ink.dim),
            Modifier,
            10.dp,
        ) { speed = steps[(steps.indexOf(speed).takeIf { it >= 0 }?.plus(1) ?: 0) % steps.size]; Player.speed(speed) }
        Word("-15", headline(22.sp), Modifier, 10.dp) {
            // Clamped at zero, so at position 9000 the seek goes to 0 rather than -6000.
            Player.seek((Player.position.value - 15_000L).coerceAtLeast(0L))
        }
        Pixel(if (n.playing) PAUSE else PLAY, if (n.playing) "pause" else "play", Ink.ink, Modifier, 3.dp) { Player.toggle() }
        Word("+30", headline(22.sp), Modifier, 10.dp) {
            // A duration of zero or less is not clamped; with duration 60000 and position 45000,
            // 75000 becomes 59000.
            val target = Player.position.value + 30_000L
            // Stay one second short of the end so the episode doesn't finish on a jump.
            Player.seek(if (n.duration > 0L) target.coerceAtMost(n.duration - 1000) else target)
        }
        Pixel(NEXT, "next", Ink.ink, Modifier, 3.dp) { Player.next() }
    }
}

// ── helpers ───────────────────────────────────────────────────────────

/** Playback speed as shown on screen: whole numbers without decimals, otherwise one decimal. */
private fun speedSaid(v: Float): String =
    (if (v % 1f == 0f) v.toInt().toString() else "%.1f".format(Locale.US, v)) + "×"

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

/*
 * Builds the grid items of the podcasts tab: section headers, a list of new episodes, and the span
 * and key helpers the grid uses. Each composable reads the Compose State it is given while
 * composing, so it is redrawn when that value changes. The play shortcut and the episode list both
 * take the first eight of the same list, so they cover the same episodes.
 */
/** Header of the new-episodes block, with a shortcut that plays the first eight of them. */
@Composable
private fun LazyGridItemScope.newEpisodesHeader(fresh: State<List<Song>>) {
    Section("NEW EPISODES", "from the shows you follow", Modifier.padding(top = 20.dp)) {
        // The lambda is remembered per State holder and reads fresh.value only when clicked, so it
        // plays the list as it is at click time; with five episodes, take(8) yields all five.
        Word(
            "play them",
            pixel(14.sp),
            Modifier, 8.dp,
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

/*
 * Builds the episode list of a podcast show page inside a LazyColumn and cycles the playback
 * speed. The page passes its shared states down to the episode rows: the load result, its failure
 * flag, the paging count and the playback places. Each tap on the last row raises the count by 60.
 */
/** Move to the next playback speed in [speeds], wrapping around, and make it take effect. */
private fun advanceSpeed(speeds: List<Float>, speed: MutableState<Float>) {
    // A match within 0.01 absorbs float rounding. If nothing matches, i is -1 and the next index
    // is 0, so the speed resets to the first entry.
    val i = speeds.indexOfFirst { abs(it - speed.value) < 0.01f }
    // With speeds [1, 1.5, 2] at 2, i is 2 and (2+1)%3 wraps to 1.
    speed.value = speeds[(i + 1) % speeds.size]
    Player.speed(speed.value)
}

/// Last row of the episode list: shows the next 60 episodes.
@Composable
private fun LazyItemScope.olderEpisodesButton(shown: MutableState<Int>) =
    Word("older episodes", pixel(14.sp, Ink.mid), Modifier, 8.dp) { shown.value += 60 }

/// The list shown inside the show page's LazyColumn.
private fun LazyListScope.showPageList(
    failed: MutableState<Boolean>,
    episodes: MutableState<List<Song>?>,
    shown: MutableState<Int>,
    open: (Page) -> Unit,
    places: State<Map<String, Long>>,
    now: State<Player.Now?>,
) {
    episodeItems(failed, episodes, shown, open, places, now)
}

/// The show's episodes, paged: only the first `shown` are listed, followed by
/// a button that shows more when there are any left.
private fun LazyListScope.episodeItems(
    failed: MutableState<Boolean>,
    episodes: MutableState<List<Song>?>,
    shown: MutableState<Int>,
    open: (Page) -> Unit,
    places: State<Map<String, Long>>,
    now: State<Player.Now?>,
) {
    if (failed.value) item { failedMessage() }
    // The loading row needs a null list and no failure, so it never shows together with the
    // failure row.
    if (episodes.value == null && !failed.value) item { loadingMessage() }

    // A null list while loading counts as empty, so no rows appear.
    val list = episodes.value.orEmpty()
    val visible = list.take(shown.value)
    // The id keys keep each row's identity when more episodes are shown.
    items(visible.size, key = { visible[it].id }) { i ->
        EpisodeRow(visible[i], places.value[visible[i].id] ?: 0L, false, now.value?.song?.id == visible[i].id, open)
    }
    // With 130 episodes, counts of 60 and 120 show the button. At 180, take clamps to 130 and the
    // button goes.
    if (list.size > shown.value) {
        item(key = "more") { olderEpisodesButton(shown) }
    }
}
