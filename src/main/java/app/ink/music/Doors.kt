/*
 * Builds the row of three doors and the two full pages they open: new releases and every mood and
 * genre. Each door draws a pixel sprite and a label that brighten on hover and call open with a
 * fixed Page. NewReleasesPage starts the Picks loads, reads the editors' albums off the main
 * thread, collects many state flows and filters out blocked records and refused artists into
 * shelves inside one lazy grid. editorsNew keeps the editors' lists in two module fields for six
 * hours. AllMoodsPage shows the kept moods first, then a fresh read, sorted by how often each was
 * opened.
 */
package app.ink.music

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

// pixel sprites for the doors, '#' lit and '.' blank
private val BARS = listOf(
    "......#",
    "....#.#",
    "....#.#",
    "..#.#.#",
    "..#.#.#",
    "#.#.#.#",
)

private val SPARK = listOf(
    "...#....#.",
    "...#...###",
    "..###...#.",
    "#######...",
    "..###.....",
    "...#......",
    "...#......",
)

private val WAVE = listOf(
    "..##.....",
    ".#..#....",
    "#....#..#",
    "......##.",
)

/** The three doors into charts, new releases and moods; none in local mode. */
@Composable
fun Doors(open: (Page) -> Unit) {
    // In local mode nothing is emitted at all, so the caller's layout gets no row and no empty
    // space.
    if (Local.on) return
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // With weight(1f, fill = false) each door may take up to an equal third of the row but can
        // stay narrower, so together with widthIn(max = 260.dp) each door stops at 260dp on a wide
        // window instead of stretching.
        Door("CHARTS",        BARS,  Modifier.weight(1f, fill = false)) { open(Page.ChartsAll) }
        Door("NEW RELEASES",  SPARK, Modifier.weight(1f, fill = false)) { open(Page.NewReleases) }
        Door("MOODS & GENRES", WAVE, Modifier.weight(1f, fill = false)) { open(Page.AllMoods) }
    }
}

@Composable
private fun Door(name: String, sprite: List<String>, modifier: Modifier, onClick: () -> Unit) {
    // One interaction source is shared by hoverable and clickable, so a single hover state drives
    // the border, sprite and label colours together. remember keeps it across recompositions. The
    // click passes a null indication, so there is no ripple and the colour change is the only
    // feedback.
    val src = remember { MutableInteractionSource() }
    val hot by src.collectIsHoveredAsState()
    // The border comes before the padding, so it wraps the whole 76dp box. The 14dp padding then
    // insets both the sprite at top left and the name at bottom left.
    Box(
        modifier
            .widthIn(max = 260.dp)
            .fillMaxWidth()
            .height(76.dp)
            .border(1.dp, if (hot) Ink.mid else Ink.line)
            .hoverable(src)
            .clickable(src, null, onClick = felt(onClick = onClick))
            .padding(14.dp)
    ) {
        Sprite(sprite, if (hot) Ink.ink else Ink.mid, 3.dp, Modifier.align(Alignment.TopStart))
        BasicText(
            name,
            style = headline(15.sp, if (hot) Ink.ink else Ink.mid),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.align(Alignment.BottomStart)
        )
    }
}

// the editors' lists as last read; reused for six hours
@Volatile private var editorsRead: List<Pair<String, List<InnerTube.Track>>>? = null
/**
 * editorsAt holds the time in milliseconds of the last stored read. It and editorsRead are only
 * written together, after a read that brought tracks.
 */
@Volatile private var editorsAt = 0L
// the editors' list names and their albums; both empty when anything fails
internal fun editorsNew(near: (String) -> Double): Pair<List<String>, List<TubeAlbum>> = try {
    // A cached read counts only while it is younger than 6 × 3,600,000 ms. A read at time t is
    // reused at t+5h and read again at t+6h. Any throwable anywhere in the body gives two empty
    // lists instead.
    val cached = editorsRead?.takeIf { System.currentTimeMillis() - editorsAt < 6 * 3600_000L }
    // runBlocking holds the caller until every list is read. The lists are fetched concurrently on
    // the IO dispatcher and awaited in LISTS order, so names keep that order. The also binds to
    // the fresh read, not to the ?: result, so a cached value is never re-stamped. An all-empty
    // read is not stored, so the next call tries again.
    val read = cached ?: runBlocking(Dispatchers.IO) {
        EditorsNew.LISTS.map { (n, id) -> async { editorsNewRead(n, id) } }.map { it.await() }
    }.also { if (it.any { (_, ev) -> ev.isNotEmpty() }) {
        editorsRead = it; editorsAt = System.currentTimeMillis()
    } }
    val shelf = EditorsNew.shelf(read, near)
    // Each shelf record becomes a TubeAlbum with a browse URL built from its albumId, an empty
    // title when album is null, and artists joined by " & ". The list then passes through
    // Fresh.ai.without, keyed by artist, with InnerTube's onWikipedia as its check.
    shelf.lists to Fresh.ai.without(shelf.records.map { TubeAlbum(
        "https://music.youtube.com/browse/${it.albumId}",
        it.album ?: "", it.artists.joinToString(" & "), it.art) },
        { it.artist }, InnerTube()::onWikipedia)
} catch (_: Throwable) { emptyList<String>() to emptyList() }

@Composable
fun NewReleasesPage(open: (Page) -> Unit, onClose: () -> Unit) {
    // Runs once each time the page enters composition, starting the three Picks loads.
    LaunchedEffect(Unit) { Picks.start(); Picks.startFriday(); Picks.startElectronic() }
    // the editors' picks first; when they bring no albums, the plain feed with no list names
    val also by produceState<Pair<List<String>, List<TubeAlbum>>?>(null) {
        // produceState starts at null, so rest stays null and the grid shows NewReleasesEmpty
        // until this finishes. If the editors bring no albums, the list names are dropped and
        // loadAlsoOut supplies the albums.
        val editors = withContext(Dispatchers.IO) { editorsNew(Fresh.taste.value::of) }
        value = if (editors.second.isNotEmpty()) editors else (emptyList<String>() to withContext(Dispatchers.IO) { loadAlsoOut() })
    }
    val youtube = also?.second
    val critics = Picks.records.shown { it.pick.title to it.pick.artist }
    val mainstream = Picks.songs.shown { it.pick.title to it.pick.artist }
    val friday by Picks.friday.collectAsState()
    val electronic by Picks.electronic.collectAsState()
    val freshReleases by Picks.fresh.collectAsState()
    val heard by Listened.now.collectAsState()
    val library by Library.songs.collectAsState()
    val brought by Fresh.brought.collectAsState()
    val taste by Fresh.taste.collectAsState()
    val blocked by Blocked.kept.collectAsState()
    // critics, mainstream, friday, electronic and freshReleases are not passed to Picks.yours, but
    // they are listed as keys, so any new picks rebuild the list.
    val yours = remember(critics, mainstream, friday, electronic, freshReleases, heard, library, brought, blocked) {
        Picks.yours(heard, library, brought).filterNot { Blocked.hides(it.pick.title, it.pick.artist) }
    }
    // A null friday gives an empty week, and an empty week hides the whole Friday section.
    val week = remember(friday, blocked) {
        (friday?.releases ?: emptyList()).filterNot { Blocked.hides(it.title, it.artist) }
    }
    // refused artists and hidden records leave, the rest is put in taste order
    val rest = remember(youtube, taste, blocked) {
        // Refused names and album artists are both compared in folded form. While youtube is null,
        // rest stays null.
        val refused = Fresh.refused().map { Curation.folded(it) }.toSet()
        youtube?.filterNot { refused.contains(Curation.folded(it.artist)) || Blocked.hides(it.title, it.artist) }
            ?.let { NewOut.ordered(it, { a -> a.artist }, taste::of) }
    }
    Column(Modifier.fillMaxSize()) {
        Close(onClose)
        // The same grid state goes to the grid and to feather.
        val unread = pageGrid("new")
        LazyVerticalGrid(
            GridCells.Adaptive(176.dp),
            Modifier.fillMaxSize().feather(unread),
            unread, PaddingValues(SIDE, 6.dp, SIDE, 32.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // a full-width row: heading over a sideways shelf of picks, left out when empty
            fun shelf(key: String, title: String, line: String, list: List<Picks.Shown>) {
                // An empty list adds no item, so neither its heading nor its shelf appears. Item
                // keys join the section key with from, artist and title, so a record shown in two
                // shelves still gets distinct keys.
                if (list.isNotEmpty()) item(key, span = { GridItemSpan(maxLineSpan) }) {
                    Column(Modifier.padding(top = 12.dp)) {
                        Section(title, line)
                        Shelf { items(list, key = { key + it.pick.from + it.pick.artist + it.pick.title }) { ShelfItem(it, open) } }
                    }
                }
            }
            item("head", span = { GridItemSpan(maxLineSpan) }) { NewReleasesHead() }
            shelf("yours", "NEW FROM YOUR ARTISTS", "out this week or picked by critics, by artists you play", yours)
            // Only the first 24 critics' picks are shown.
            shelf("critics", "PICKED BY CRITICS", "the records the critics wrote up lately", critics.take(24))
            if (week.isNotEmpty()) item("friday", span = { GridItemSpan(maxLineSpan) }) {
                Column(Modifier.padding(top = 12.dp)) {
                    Section("OUT THIS FRIDAY", "every record out this week, from r/indieheads")
                    Shelf { items(week, key = { "fri" + it.artist + it.title }) { WeekItem(it, open) } }
                }
            }
            item("rest", span = { GridItemSpan(maxLineSpan) }) {
                Box(Modifier.padding(top = 12.dp)) {
                    // Up to three editor list names go into the line: with five names, only the
                    // first three appear. With no names, the fallback line is shown.
                    Section("ALSO OUT", also?.first?.takeIf { it.isNotEmpty() }
                        ?.let { "from youtube music's editors: ${it.take(3).joinToString(", ")}" }
                        ?: "youtube music's, the singles and reissues left out")
                }
            }
            val rows = rest
            // Lazy grid keys must be unique, so each album's url must be unique within this page.
            // Each album fills one adaptive cell of at least 176dp.
            if (rows == null) item(span = { GridItemSpan(maxLineSpan) }) { NewReleasesEmpty() }
            else items(rows, key = { it.url }) { AlbumItem(it, open) }
        }
    }
}

/** Every mood and genre, on the page's own grid. */
@Composable
fun AllMoodsPage(open: (Page) -> Unit, onClose: () -> Unit) {
    // Starts from Moods.kept(). A null or a failed read keeps the current value instead of
    // clearing it.
    val moods by produceState(Moods.kept()) { value = runCatching { Moods.read() }.getOrNull() ?: value }
    val counts by Moods.counts.collectAsState()
    Column(Modifier.fillMaxSize()) {
        Close(onClose)
        val unread = pageGrid("moods")
        LazyVerticalGrid(
            GridCells.Adaptive(186.dp),
            Modifier.fillMaxSize().feather(unread),
            unread,
            PaddingValues(SIDE, 6.dp, SIDE, 32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            /** Most-opened first, then the curated order. */
            fun ordered(xs: List<InnerTube.Mood>) = xs.sortedWith(
                compareByDescending<InnerTube.Mood> { counts[it.title] ?: 0 }.thenBy { Moods.rank(it.title) })

            item("head", span = { GridItemSpan(maxLineSpan) }) { AllMoodsHead() }
            // Moods are sorted by open count, highest first, with ties in Moods.rank order. With
            // counts of Chill 3 and Focus 1, Chill comes first and unopened moods follow by rank.
            // A group with no tiles is dropped along with its label.
            val all = moods
            // hold at the head until the categories arrive
            if (all == null) item(span = { GridItemSpan(maxLineSpan) }) { AllMoodsEmpty() } else
                listOf("moods" to ordered(all.filter { !it.genre }),
                       "genres" to ordered(all.filter { it.genre }))
                    .filter { it.second.isNotEmpty() }.forEach { (label, tiles) ->
                    item("l-$label", span = { GridItemSpan(maxLineSpan) }) { Label(label) }
                    // Keys prefix params with the group label, so the same params in both groups
                    // do not clash.
                    items(tiles, key = { "$label${it.params}" }) { MoodItem(it, open, counts) }
                }
        }
    }
}

// The page's heading.
@Composable
private fun NewReleasesHead() =
    PageHead("new releases", "what came out lately: from your artists, the critics, this friday and youtube music's editors")

// Held while youtube music's albums are still being read.
@Composable
private fun NewReleasesEmpty() = BasicText("reading youtube music's new albums", style = pixel(12.sp, Ink.mid))

// A record out this friday on its shelf: a pick's tile, with its art once looked up.
@Composable
private fun WeekItem(r: Curation.Release, open: (Page) -> Unit) {
    val art by produceState<String?>(null, r) { releaseArt(r) }
    ShelfItem(Picks.shown(r, art), open)
}

// The page's heading.
@Composable
private fun AllMoodsHead() = PageHead("moods & genres", "every mood and genre of youtube music, the ones you open most first")

// Held while the moods are still being read.
@Composable
private fun AllMoodsEmpty() = BasicText("reading the moods and genres", style = pixel(12.sp, Ink.mid))
