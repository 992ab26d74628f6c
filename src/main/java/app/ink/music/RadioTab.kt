/*
 * Builds the radio tab as one lazy grid whose sections depend on a mode picked in order of
 * precedence: a pasted stream link, a search, a genre or country browse, or idle. StationField
 * writes the query text and an Enter counter into the shared RadioAsk flows, and the tab collects
 * both. The typed text passes through Search.online, and produceState blocks fetch from Stations
 * and RadioBrowser whenever their keys change. Browse filters are local remembered state,
 * and changing any of them resets paging. Every station card goes through stations(), which marks
 * kept stations and attaches each card's menu.
 */
package app.ink.music

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Turns a RadioBrowser station into a Shown entry: Stations.of builds the song, and the station's
 * said text becomes the card's line.
 */
internal fun RadioBrowser.Station.shown() = Shown(Stations.of(this), said)

/* The radio tab: a search field, shelves of genres, places and regions for browsing, and a grid of
 * stations below — what was found, what was browsed, or, when idle, the kept and curated stations
 * and the mixtapes. */
@Composable
fun RadioTab() {
    // Remembered once per composition and sorted by song title, descending. Search results also
    // use it to find a city for local matches by song id.
    val ink = remember { Stations.curated().sortedByDescending { it.song.title } }
    val kept by KeptStations.all.collectAsState()
    val query by RadioAsk.query.collectAsState()
    val asked by RadioAsk.asked.collectAsState()
    var genre by remember { mutableStateOf<RadioBrowser.Tag?>(null) }
    var country by remember { mutableStateOf<RadioBrowser.Country?>(null) }
    var region by remember { mutableStateOf<String?>(null) }
    var order by remember { mutableStateOf(RadioBrowser.Order.PLAYED) }
    // Any change of filter starts again from the first page.
    var pages by remember(genre, country, region, order) { mutableStateOf(1) }
    // Everything below reads the normalised typed text, not the raw query.
    val typed = Search.online(query)
    val searching = Search.enough(typed)
    val stream = RadioBrowser.isStream(typed)
    // Order alone never starts a browse. Region is set only while a country is chosen, and every
    // way of clearing the country also clears the region.
    val browsing = !searching && (genre != null || country != null)
    // Has no keys, so it is fetched once. Until it arrives, the list is empty and the places shelf
    // shows only "from" and "anywhere".
    val countries by produceState(emptyList<RadioBrowser.Country>()) { value = withContext(Dispatchers.IO) { RadioBrowser.countries() } }
    // The country of the system locale, shown first.
    val home = remember(countries) { countries.firstOrNull { it.code.equals(Locale.getDefault().country, true) } }
    // The home country comes first, then at most 40 others in the order they were returned. If no
    // country matches the locale, listOfNotNull drops the null and only those 40 remain.
    val places = remember(countries, home) {
        val rest = countries.filter { it != home }.take(40)
        listOfNotNull(home) + rest
    }
    // Regions of the chosen country, if it has any.
    val regions by produceState(emptyList<RadioBrowser.State>(), country) {
        // With no country chosen, the list is empty and no request is made.
        value = country?.let { withContext(Dispatchers.IO) { RadioBrowser.states(it.code) } } ?: emptyList()
    }
    val ask = RadioBrowser.Ask(tag = genre, code = country?.code, state = region, order = order)
    // Whether another page may follow.
    var more by remember { mutableStateOf(false) }
    // The previous value stays on screen until a new request returns, so "finding..." shows only
    // before the first result. Each page count asks again from the first page for pages × 40
    // stations rather than appending (pages already read come from RadioBrowser's cache).
    val browsed by produceState<List<Shown>?>(null, ask, pages, browsing) {
        if (!browsing) value = null else {
            val b = withContext(Dispatchers.IO) { RadioBrowser.browse(ask, pages, 40) }
            value = b.stations.map { it.shown() }
            // A full last page suggests more may exist.
            more = b.more
        }
    }
    // Asked again on every Enter, and whenever the typed text changes.
    val found by produceState<Pair<List<Song>, RadioBrowser.Found>?>(null, typed, asked) {
        // A stream link is shown as a station of its own, so it is not sent as a name query.
        value = if (!searching || stream) null else Stations.look(typed)
    }
    // A pasted stream link, as a station of its own.
    val pastedSong = remember(typed, stream) { if (stream) Stations.of(RadioBrowser.pasted(typed)) else null }
    val mixtapes = remember { Stations.mixtapes() }
    // Starts from the local mixtapes and is replaced once by the fetched ones. The section is
    // hidden while the list is empty.
    val mixtapesState by produceState(mixtapes) { value = Stations.freshMixtapes() }
    val grid = pageGrid("radio")
    // Adaptive columns fit as many 176dp cells as the width allows, counting the 20dp gaps. For
    // example, 760dp of width gives (760 + 20) / (176 + 20) = 3 columns.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(176.dp),
        state = grid,
        contentPadding = PaddingValues(SIDE, 6.dp, SIDE, 32.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalArrangement = Arrangement.spacedBy(20.dp),
        modifier = Modifier.fillMaxSize().feather(grid),
    ) {
        wide("head") { PageHead("radio", "// a door to the rest, and to everyone's rooms") }
        wide("find") { StationField(query) }
        // While searching, the filter shelves are hidden but their state is kept, so the browse
        // comes back once the query is cleared.
        if (!searching) {
            wide("genres") {
                Shelf(gap = 18.dp) {
                    // Clears every filter and so returns to the idle sections. It is highlighted
                    // only when neither genre nor country is set.
                    item { Word("ink radio", pixel(13.sp, if (genre == null && country == null) Ink.ink else Ink.dim), Modifier, 8.dp) { genre = null; country = null; region = null } }
                    // Tapping the chosen genre again deselects it.
                    RadioBrowser.GENRES.forEach { g -> item { Word(g.word, pixel(13.sp, if (genre == g) Ink.ink else Ink.dim), Modifier, 8.dp) { genre = if (genre == g) null else g } } }
                }
            }
            // Home country first.
            wide("places") {
                Shelf(gap = 18.dp) {
                    item { BasicText("from", style = pixel(13.sp, Ink.mid)) }
                    item { Word("anywhere", pixel(13.sp, if (country == null) Ink.ink else Ink.dim), Modifier, 8.dp) { country = null; region = null } }
                    places.forEach { c ->
                        item {
                            val label = if (c == home) "${c.short} (near you)" else c.short
                            // Any change of country clears the region, because regions belong to
                            // the previous country.
                            Word(label, pixel(13.sp, if (country == c) Ink.ink else Ink.dim), Modifier, 8.dp) { country = if (country == c) null else c; region = null }
                        }
                    }
                }
            }
            // Shown only once the chosen country's region list has loaded with at least one entry.
            if (country != null && regions.isNotEmpty()) wide("regions") {
                Shelf(gap = 18.dp) {
                    item { Word("all of ${country!!.short}", pixel(13.sp, if (region == null) Ink.ink else Ink.dim), Modifier, 8.dp) { region = null } }
                    regions.forEach { r ->
                        item { Word(r.name.lowercase(Locale.ROOT), pixel(13.sp, if (region == r.name) Ink.ink else Ink.dim), Modifier, 8.dp) { region = if (region == r.name) null else r.name } }
                    }
                }
            }
            // The sort order, only while browsing.
            if (browsing) wide("order") {
                Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
                    // These chips set the order without toggling. Because order is a key of pages,
                    // a change also goes back to the first page.
                    RadioBrowser.Order.entries.forEach { o -> Word(o.word, pixel(13.sp, if (order == o) Ink.ink else Ink.dim), Modifier, 8.dp) { order = o } }
                }
            }
        }
        // A stream link wins over a search, and a search wins over a browse, so only one group of
        // sections is ever built.
        if (stream) {
            val s = pastedSong!!
            wide("streamsaid") { BasicText("the web's, sharp while you're here - keep it and we hold the link, nothing of theirs", style = pixel(14.sp, Ink.mid)) }
            stations(listOf(Shown(s, "your link")), "u")
            wide("streamwords") {
                // Kept status is matched by song id. KEEP and KEPT toggle the entry with "your
                // link" as its line.
                val keeping = kept.any { it.song.id == s.id }
                Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
                    Word("PLAY", headline(14.sp), Modifier, 8.dp) { Player.play(listOf(s)) }
                    Word(if (keeping) "KEPT" else "KEEP", headline(14.sp, if (keeping) Ink.ink else Ink.mid), Modifier, 8.dp) { KeptStations.toggle(s, "your link") }
                }
            }
        } else if (searching) {
            found.run {
                if (this == null) wide("finding") { BasicText("finding...", style = pixel(14.sp, Ink.mid)) } else {
                    val (mine, theirs) = this
                    // "none of this" appears only when every group is empty. Otherwise each
                    // non-empty group gets its own label and key prefix.
                    if (mine.isEmpty() && theirs.all.isEmpty()) wide("none") { BasicText("none of this", style = pixel(14.sp, Ink.mid)) }
                    if (mine.isNotEmpty()) {
                        wide("l-ink") { Label("ink") }
                        // A local match takes its line from the curated station with the same id,
                        // or an empty line if there is none.
                        stations(mine.map { s -> Shown(s, ink.firstOrNull { it.song.id == s.id }?.city?.lowercase(Locale.ROOT).orEmpty()) }, "i")
                    }
                    if (theirs.byName.isNotEmpty()) {
                        wide("l-name") { Label("named") }
                        stations(theirs.byName.map { it.shown() }, "n")
                    }
                    if (theirs.tagged.isNotEmpty()) {
                        wide("l-tag") { Label("tagged ${typed.lowercase(Locale.ROOT)}") }
                        stations(theirs.tagged.map { it.shown() }, "t")
                    }
                    if (theirs.placed.isNotEmpty()) {
                        // Uses the place name RadioBrowser reports, falling back to the typed
                        // text.
                        wide("l-place") { Label("in ${theirs.place?.lowercase(Locale.ROOT) ?: typed.lowercase(Locale.ROOT)}") }
                        stations(theirs.placed.map { it.shown() }, "p")
                    }
                }
            }
        } else if (browsing) {
            val b = browsed
            if (b == null) wide("finding") { BasicText("finding...", style = pixel(14.sp, Ink.mid)) }
            else if (b.isEmpty()) wide("none") { BasicText("nothing here", style = pixel(14.sp, Ink.mid)) }
            else {
                stations(b, "b")
                // Raising pages re-runs the browse request with a larger limit.
                if (more) wide("more") { Word("more", pixel(14.sp, Ink.mid), Modifier, 10.dp) { pages++ } }
            }
        } else {
            // Idle: the kept stations, then the curated ones, then the mixtapes.
            if (kept.isNotEmpty()) {
                wide("l-yours") { Label("yours") }
                // Prefix "k" differs from the curated "c", so a kept curated station can show in
                // both sections without a key clash.
                stations(kept.map { Shown(it.song, it.said) }, "k")
            }
            wide("l-ink") { Label("ink") }
            stations(ink.map { s -> Shown(s.song, "${s.city.lowercase(Locale.ROOT)} \u00b7 ${s.line.lowercase(Locale.ROOT)}") }, "c")
            if (mixtapesState.isNotEmpty()) {
                wide("l-nts") { Label("nts") }
                // Each channel is a pair of a song and its text, keyed by the song id. The menu
                // entry and a plain tap both play it with the whole channel list.
                itemsIndexed(mixtapesState, key = { _, (s, _) -> "m" + s.id }) { _, ch ->
                    Box(Modifier.fillMaxWidth()) { WithMenu({ listOf(listOf("play it" to { NtsRadio.play(ch, mixtapesState) })) }) {
                        Hero(ch.first.title, ch.second.lowercase(Locale.ROOT), onClick = { NtsRadio.play(ch, mixtapesState) })
                    } }
                }
            }
        }
    }
}

/** An item that takes the whole row — head, labels, controls. */
private fun LazyGridScope.wide(key: String, content: @Composable () -> Unit) {
    // maxLineSpan makes the item span all the columns currently in the grid.
    item(key = key, span = { GridItemSpan(maxLineSpan) }) { content() }
}

/** Station cards, keyed by part so one station can show in several sections. */
private fun LazyGridScope.stations(shown: List<Shown>, part: String) {
    // Song ids must be unique within one list, since the lazy grid rejects duplicate keys.
    itemsIndexed(shown, key = { _, x -> part + x.song.id }) { i, x ->
        val kept by KeptStations.all.collectAsState()
        val has = kept.any { it.song.id == x.song.id }
        // The menu is remembered on kept status too, so the menu rebuilds when a station is kept
        // or dropped. StationsMenu and the card receive the whole list and the card's position.
        WithMenu(remember(shown, i, has, x) { StationsMenu(has, shown, i, x) }) { StationItemContent(shown, i, x, has)() }
    }
}

/** The search field: Enter asks again, Escape clears. */
@Composable
private fun StationField(query: String) = Column(modifier = Modifier.fillMaxWidth().padding(top = 4.dp)) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        BasicText("find a station > ", style = pixel(14.sp, Ink.mid))
        Box(Modifier.weight(1f)) {
            // The placeholder sits under the field in the same Box and shows only while the query
            // is empty.
            if (query.isEmpty()) BasicText("a name, a genre, a place, or a stream's link", style = pixel(14.sp, Ink.dim))
            BasicTextField(
                value = query,
                onValueChange = { RadioAsk.query.value = it },
                singleLine = true,
                textStyle = pixel(14.sp),
                cursorBrush = SolidColor(Ink.ink),
                modifier = Modifier.fillMaxWidth().typing().onPreviewKeyEvent { e ->
                    if (e.type != KeyEventType.KeyDown) false else when {
                        // Bumping the counter changes a key of the search, so the same text is
                        // asked again. The event is consumed.
                        e.key == Key.Enter -> { RadioAsk.asked.value++; true }
                        // Escape is consumed only when there is text to clear. Otherwise it passes
                        // on to other handlers.
                        e.key == Key.Escape && query.isNotEmpty() -> { RadioAsk.query.value = ""; true }
                        else -> false
                    }
                },
            )
        }
        if (query.isNotEmpty()) Word("clear", pixel(12.sp, Ink.mid), Modifier, 8.dp) { RadioAsk.query.value = "" }
    }
    Spacer(Modifier.height(8.dp))
    // A 1dp rule under the field.
    Box(Modifier.fillMaxWidth().height(1.dp).background(Ink.line))
}
