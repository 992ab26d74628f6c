/*
 * Renders the charts screens: a grid of chart tiles for one chosen place, and a detail page
 * listing one chart's songs. ChartsPage watches the place held by ChartsKept, loads that place's
 * charts on the IO dispatcher, and splits them into the place's own charts and genre charts.
 * Picking a name in the place rail hands its code back to ChartsKept.place. Tiles and the detail
 * page both draw a chart through ChartFace, scaled by k. Both turn a chart into a TubeAlbum
 * through album() so it can be played or read.
 */
package app.ink.music

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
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
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// The chart as a playlist: its name followed by the place's name, or the place code when it has none.
fun Charts.Chart.album() = TubeAlbum(
    "$url&ink=chart", name + " " + Charts.placeName(place).ifEmpty { place },
    "charts", null,
)

@Composable
fun ChartTile(c: Charts.Chart, modifier: Modifier, onClick: () -> Unit) {
    // The menu lambda is remembered per onClick and chart, so it is only rebuilt when either
    // changes. It yields one group of three entries, and play and shuffle build a fresh album on
    // each tap.
    val menu: () -> List<List<Pair<String, () -> Unit>>> = remember(onClick, c) {
        {
            listOf(listOf(
                "open" to onClick,
                "play" to { playTube(c.album()) },
                "shuffle" to { playTube(c.album(), true) },
            ))
        }
    }
    WithMenu(menu) {
        val source = remember { MutableInteractionSource() }
        // Passing null as the indication means clickable draws no default press highlight.
        Column(modifier.clickable(source, null, onClick = felt { onClick() })) {
            // A square face as wide as the tile, drawn at the base scale k = 1.
            ChartFace(c, Modifier.fillMaxWidth().aspectRatio(1f), k = 1f)
        }
    }
}

@Composable
fun ChartFace(c: Charts.Chart, modifier: Modifier, k: Float) {
    Box(
        modifier.background(Ink.black).border(1.dp, Ink.line).padding((12 * k).dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // GENRE and TOP share the "top" label. The when covers every Kind with no else, so a new
        // kind must be added here.
        val kind = when (c.kind) {
            Charts.Kind.GENRE, Charts.Kind.TOP -> "top"
            Charts.Kind.TODAY -> "today's top"
            Charts.Kind.TRENDING -> "trending"
            Charts.Kind.LIVE -> "live, top"
        }
        BasicText(
            kind, Modifier.align(Alignment.TopStart),
            style = pixel((12 * k).sp, Ink.mid),
        )
        // The rank fills the face; a chart without one reads "TODAY" in a smaller size.
        Column(Modifier.align(Alignment.CenterStart)) {
            val number = c.number.ifEmpty { "TODAY" }
            // The size falls back to a smaller one when there is no rank. At k = 1.7 a rank is
            // drawn at 64 × 1.7 = 108.8sp and "TODAY" at 34 × 1.7 = 57.8sp. The line height equals
            // the size, so no extra leading is added.
            val size = ((if (c.number.isEmpty()) 34 else 64) * k).sp
            BasicText(
                number,
                style = headline(size).copy(lineHeight = size),
            )
            // Genre charts show their genre, while TOP and TODAY fall through to "music videos".
            // The text is capped at three lines.
            BasicText(
                when (c.kind) {
                    Charts.Kind.GENRE -> c.genre
                    Charts.Kind.TRENDING -> "now"
                    Charts.Kind.LIVE -> "performances"
                    else -> "music videos"
                }.uppercase(),
                style = headline((18 * k).sp).copy(
                    lineHeight = (19 * k).sp,
                ),
                maxLines = 3, overflow = TextOverflow.Ellipsis,
            )
        }
        // This shows the raw place code, lowercased, not the place name that album() resolves.
        BasicText(
            c.place.lowercase(), Modifier.align(Alignment.BottomStart),
            maxLines = 1, style = pixel((12 * k).sp, Ink.mid),
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
fun ChartsPage(open: (Page) -> Unit, onClose: () -> Unit) {
    val place by ChartsKept.place.collectAsState()
    // Keyed on place, so a new place restarts the load. Resetting to null first makes the grid
    // show the loading cell rather than the previous place's charts while loadCharts runs.
    val charts by produceState<List<Charts.Chart>?>(null, place) {
        value = null
        value = withContext(Dispatchers.IO) { loadCharts(place) }
    }
    Column(Modifier.fillMaxSize()) {
        Close(onClose)
        val lst = pageGrid("charts")
        LazyVerticalGrid(
            GridCells.Adaptive(176.dp), Modifier.fillMaxSize().feather(lst), lst,
            PaddingValues(SIDE, 6.dp, SIDE, 32.dp),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            item(key = "head", span = { GridItemSpan(maxLineSpan) }) {
                Column {
                    BasicText("CHARTS", style = headline(56.sp))
                    BasicText(
                        "what's played most, from youtube music's charts; " +
                            "each one says what moved since you last looked",
                        style = pixel(12.sp, Ink.mid),
                    )
                    Spacer(Modifier.height(14.dp))
                    // The rail of places to pick the charts from.
                    val rail = rememberLazyListState()
                    // Whenever the place changes, the rail is scrolled toward it.
                    LaunchedEffect(place) { placeScroll(place, rail) }
                    Shelf(gap = 18.dp, state = rail) {
                        // The selected place is drawn in Ink.ink and the rest in Ink.dim. A tap
                        // passes the place code to ChartsKept.place.
                        for ((code, name) in Charts.PLACES) item {
                            Word(
                                name, pixel(13.sp, if (code == place) Ink.ink else Ink.dim),
                                touch = 8.dp,
                            ) { ChartsKept.place(code) }
                        }
                    }
                }
            }
            // Copying the delegated state into a local lets the null and empty checks smart-cast.
            // Null means still loading, and an empty list means the place has no charts.
            val list = charts
            if (list == null) {
                item(span = { GridItemSpan(maxLineSpan) }) { ChartsLoading() }
            } else if (list.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) { ChartsEmpty() }
            } else {
                // partition keeps the original order. Both lists share one grid keyed by chart id,
                // so ids must be unique across them, because lazy layouts reject duplicate keys.
                val (genres, own) = list.partition { it.kind == Charts.Kind.GENRE }
                item(key = "l-own", span = { GridItemSpan(maxLineSpan) }) { ListLabel() }
                items(own, key = { it.id }) { chartCell(it, open) }
                // The genre section and its label appear only when at least one genre chart
                // exists.
                if (genres.isNotEmpty()) {
                    item(key = "l-genres", span = { GridItemSpan(maxLineSpan) }) {
                        SectionLabel("FROM OUR SHELVES")
                    }
                    items(genres, key = { it.id }) { chartCell(it, open) }
                }
            }
        }
    }
}

@Composable
fun ChartPage(c: Charts.Chart, open: (Page) -> Unit, onClose: () -> Unit) {
    // The album is rebuilt only when the chart id changes, and it is also used as the read key and
    // mix title.
    val album = remember(c.id) { c.album() }
    // The kept list first, the fresh read replacing it when it has songs;
    // an empty read only settles a page that had nothing yet.
    val songs by produceState<List<Song>?>(null, c.id) {
        // Each title is rewritten by Charts.tidy with the song's artist.
        fun tidied(s: List<Song>) = s.map { it.copy(title = Charts.tidy(it.title, it.artist)) }
        // Any kept list is shown at once, before the network read finishes.
        YouTube.kept(album)?.let { value = tidied(it) }
        val fresh = YouTube.read(album)
        // With 50 kept songs and an empty fresh read, the page keeps those 50. With nothing kept
        // and an empty read, it settles on an empty list, so the header reads "0 songs" instead of
        // "reading".
        if (fresh.isNotEmpty()) value = tidied(fresh)
        else if (value == null) value = emptyList()
    }
    // How each song moved since the chart was last looked at.
    val moves = remember(songs) { songs?.takeIf { it.isNotEmpty() }?.let { ChartsKept.moves(c.id, it) } }
    Column(Modifier.fillMaxSize()) {
        Close(onClose)
        Row(Modifier.fillMaxSize().padding(start = SIDE, top = 16.dp, end = SIDE)) {
            Column(Modifier.width(320.dp)) {
                ChartFace(c, Modifier.size(320.dp), k = 1.7f)
                Spacer(Modifier.height(16.dp))
                BasicText(c.name.uppercase(), style = headline(30.sp), maxLines = 3,
                    overflow = TextOverflow.Ellipsis)
                // The song count is replaced by "reading" while songs is still null.
                BasicText(
                    c.place.lowercase() + "  ·  " + (songs?.let { "${it.size} songs" } ?: "reading"),
                    style = pixel(12.sp, Ink.mid),
                )
                Spacer(Modifier.height(16.dp))
                // Play, mix and progress controls appear only once there is at least one song.
                val s = songs?.takeIf { it.isNotEmpty() }
                if (s != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        PlayShuffle(s)
                        MixWord(album.title, s, Modifier.padding(start = 24.dp), true)
                    }
                    MixProgress(album.title)
                    // How many songs are new since the chart was last looked at.
                    val up = (moves ?: emptyList()).count { it == "new" }
                    if (up > 0) BasicText("$up new since you last looked",
                        modifier = Modifier.padding(top = 14.dp), style = pixel(12.sp, Ink.mid))
                }
            }
            Spacer(Modifier.width(40.dp))
            val lst = pageList("chart")
            LazyColumn(Modifier.weight(1f).fillMaxHeight().feather(lst), lst,
                PaddingValues(bottom = 32.dp)) {
                // A null song list renders as no rows. Rows are keyed by song id, and each one
                // gets its index, the whole list and the moves so it can show its own movement.
                val s = songs ?: emptyList()
                itemsIndexed(s, key = { _, x -> x.id }) { i, song ->
                    songItem(i, song, s, moves, open)
                }
            }
        }
    }
}

// The place's charts, off youtube music's charts page for that country: each shelf tile's
// playlist and its title, which Charts.of parses and keeps for an hour.
private fun loadCharts(code: String): List<Charts.Chart> = Charts.of(code) { c ->
    val r = InnerTube().post("browse", JSONObject().put("browseId", "FEmusic_charts")
        .put("formData", JSONObject().put("selectedValues", JSONArray(listOf(c)))))
    InnerTube.all(r, "musicTwoRowItemRenderer").mapNotNull { t ->
        val id = InnerTube.first(t.opt("navigationEndpoint"), "browseEndpoint")?.optString("browseId").orEmpty()
        if (id.startsWith("VL")) id to InnerTube.text(t.opt("title")) else null
    }
}

// Scrolls the rail of places so the chosen one is in view.
private suspend fun placeScroll(code: String, rail: LazyListState) {
    val i = Charts.PLACES.indexOfFirst { it.first == code }
    if (i >= 0) rail.animateScrollToItem(i)
}

@Composable
private fun ChartsLoading() = BasicText("reading the charts", style = pixel(12.sp, Ink.mid))

@Composable
private fun ChartsEmpty() = BasicText("no charts could be read for this place", style = pixel(12.sp, Ink.mid))

// The label over the place's own charts: the place's name.
@Composable
private fun ListLabel() {
    val place by ChartsKept.place.collectAsState()
    SectionLabel(Charts.placeName(place).uppercase())
}

@Composable
private fun SectionLabel(text: String) = Label(text)

// A chart's tile in the grid, filling its cell; a tap opens the chart's page.
@Composable
private fun chartCell(c: Charts.Chart, open: (Page) -> Unit) =
    ChartTile(c, Modifier.fillMaxWidth()) { open(Page.Chart(c)) }

// One row of a chart: its place and how it moved since last looked, then the artist; a tap plays
// the chart from this row.
@Composable
private fun songItem(i: Int, song: Song, songs: List<Song>, moves: List<String>?, open: (Page) -> Unit) {
    val line = listOf("${i + 1}", moves?.getOrNull(i).orEmpty(), song.artist.lowercase())
        .filter { it.isNotEmpty() }.joinToString("  ·  ")
    SongRow(song, subtitle = line, open = open, songs = songs) { Player.play(songs, i) }
}
