/*
 * The three library places: albums, artists and songs, each a grid of what Library holds, in the
 * order the place's sort dial (Sorts) chooses. The songs place answers GoToPlaying by scrolling to
 * the song asked for and selecting it.
 */
package app.ink.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A grid row that takes every column. */
private fun LazyGridScope.across(key: String, content: @Composable () -> Unit) =
    item(key = key, span = { GridItemSpan(maxLineSpan) }) { content() }

/** The head of a library place: its name, what it holds, and its sort dial. */
@Composable
private fun PlaceHead(name: String, said: String, tab: String, sorts: List<Sort>) {
    Column {
        PageHead(name, said)
        SortRow(tab, sorts)
    }
}

/** An empty library says where music comes from. */
@Composable
private fun NoneYet(read: Boolean) = BasicText(
    if (read) "nothing here yet: choose your music's folder in settings, or sign in to your server" else "reading your music",
    style = pixel(12.sp, Ink.mid),
)

@Composable
fun AlbumsPlace(open: (Page) -> Unit) {
    val albums by Library.albums.collectAsState()
    val read by Library.read.collectAsState()
    val chosen by Sorts.chosen.collectAsState()
    val seed by Order.seed.collectAsState()
    val heard by Listened.now.collectAsState()
    val colours by Colours.known.collectAsState()
    // With no sort stored under "albums", the default Sorts.Chosen() is used; the same key is
    // passed to PlaceHead below, so the sort row and this lookup agree.
    val c = chosen["albums"] ?: Sorts.Chosen()
    // colours are worked out only once someone sorts by them
    LaunchedEffect(c.sort, albums) { if (c.sort == Sort.COLOUR) Colours.fill(albums) }
    // Rebuilt when the albums, the chosen sort, the seed, the listening history or the known
    // colours change.
    val shown = remember(albums, c, seed, heard, colours) {
        // Albums are sorted by lowercase title before Sorts.order, which gets the "r:" seed key, a
        // comparer by lowercase artist then year, and a score per album for the chosen sort. Any
        // sort not listed in the when gives a null score.
        Sorts.order(albums.sortedBy { it.title.lowercase() }, c, seed, { "r:${it.id}" },
            compareBy({ it.artist.lowercase() }, { it.year })) { a ->
            when (c.sort) {
                // A year of 0 or less gives no score instead of a year-0 score.
                Sort.YEAR -> a.year.takeIf { it > 0 }?.toDouble()
                // The newest modified time among the album's songs; an album with no songs gives
                // null.
                Sort.ADDED -> a.songs.maxOfOrNull { it.modified }?.toDouble()
                // Uses the same "r:" key as the seed key, so history and shuffle name an album the
                // same way.
                Sort.LATELY -> heard.lately("r:${a.id}")
                Sort.COLOUR -> Colours.place(colours[a.id])
                else -> null
            }
        }
    }
    val grid = pageGrid()
    LazyVerticalGrid(
        GridCells.Adaptive(176.dp), Modifier.fillMaxSize().feather(grid), grid,
        PaddingValues(SIDE, 6.dp, SIDE, 32.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // The count is of every album in the library, not only those shown; 1 reads "1 record", 2
        // reads "2 records".
        across("head") { PlaceHead("albums", "// ${counted(albums.size, "record")} here", "albums", Sorts.RECORDS) }
        if (shown.isEmpty()) across("none") { NoneYet(read) }
        // Each tile is keyed by album id and opens that record's page.
        items(shown, key = { it.id }) { a -> RecordTile(a, Modifier.fillMaxWidth()) { open(Page.Record(a.id)) } }
    }
}

@Composable
fun ArtistsPlace(open: (Page) -> Unit) {
    val songs by Library.songs.collectAsState()
    val albums by Library.albums.collectAsState()
    val read by Library.read.collectAsState()
    val chosen by Sorts.chosen.collectAsState()
    val seed by Order.seed.collectAsState()
    val heard by Listened.now.collectAsState()
    // Falls back to the default choice when nothing is stored under "artists".
    val c = chosen["artists"] ?: Sorts.Chosen()
    // an artist is who a record is by, or the first name a song credits
    val byName = remember(songs) { songs.groupBy { it.albumArtist.ifBlank { it.artist.substringBefore(", ") }.trim() }.filterKeys { it.isNotEmpty() } }
    // Albums are counted by their exact artist string, while names come trimmed from byName. A
    // name with no album under that exact spelling counts 0 records.
    val all = remember(byName, albums) {
        val records = albums.groupingBy { it.artist }.eachCount()
        // groupBy gives each name once, so each entry's name is distinct. The list is sorted by
        // lowercase name before ordering.
        byName.map { (name, s) -> ArtistEntry(name, records[name] ?: 0, s.size) }.sortedBy { it.name.lowercase() }
    }
    // Taken once per change in the history, so the forgotten scores hold still between history
    // updates.
    val now = remember(heard) { System.currentTimeMillis() }
    val shown = remember(all, c, seed, heard) {
        // The seed key and the history key k are built the same way, "a:" plus the lowercase name.
        Sorts.order(all, c, seed, { "a:${it.name.lowercase()}" }) { a ->
            val k = "a:${a.name.lowercase()}"
            when (c.sort) {
                Sort.MOST -> heard.most(k)
                Sort.LATELY -> heard.lately(k)
                Sort.FORGOTTEN -> heard.forgotten(k, now)
                else -> null
            }
        }
    }
    val grid = pageGrid()
    // Remembered on open, so the grid gets the same click lambda until open changes.
    val pick: (ArtistEntry) -> Unit = remember(open) { { a -> open(Page.Artist(a.name)) } }
    LazyVerticalGrid(
        GridCells.Adaptive(176.dp), Modifier.fillMaxSize().feather(grid), grid,
        PaddingValues(SIDE, 6.dp, SIDE, 32.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        across("head") { PlaceHead("artists", "// ${counted(all.size, "artist")} here", "artists", Sorts.ARTISTS) }
        if (shown.isEmpty()) across("none") { NoneYet(read) }
        // Keys come from artist names, which the grouping above keeps unique; every cell has the
        // content type "artist".
        items(shown.size, ArtistsItemKey({ it.name }, shown), null, ArtistsContentType({ "artist" }, shown)) { ArtistsGridItem(shown, byName, pick)(this, it) }
    }
}

/** A song of the grid tapped: it is the one selected, and the grid plays from it. */
fun mushroom(s: Song, songs: List<Song>, i: Int) {
    Selected.choose(s.id) { Player.play(songs, i) }
    Player.play(songs, i)
}

@Composable
fun SongsPlace(open: (Page) -> Unit) {
    val songs by Library.songs.collectAsState()
    val read by Library.read.collectAsState()
    val chosen by Sorts.chosen.collectAsState()
    val seed by Order.seed.collectAsState()
    val heard by Listened.now.collectAsState()
    val now = Player.now.collectAsState()
    // Falls back to the default choice when nothing is stored under "songs".
    val c = chosen["songs"] ?: Sorts.Chosen()
    val shown = remember(songs, c, seed, heard) {
        // One timestamp serves both the hour sort, through its minute of the week, and the
        // forgotten sort.
        val at = System.currentTimeMillis()
        val minute = Listening.minuteOfWeek(at)
        // Songs are keyed by id; ties fall back to artist, album, disc, then track.
        Sorts.order(songs, c, seed, { it.id }, compareBy({ it.artist.lowercase() }, { it.album.lowercase() }, { it.disc }, { it.track })) { s ->
            when (c.sort) {
                Sort.YEAR -> s.year.takeIf { it > 0 }?.toDouble()
                // A modified time of 0 gives no score.
                Sort.ADDED -> s.modified.takeIf { it > 0 }?.toDouble()
                Sort.HOUR -> heard.hour(s.id, minute)
                Sort.LATELY -> heard.lately(s.id)
                Sort.MOST -> heard.most(s.id)
                Sort.FORGOTTEN -> heard.forgotten(s.id, at)
                // A song with no known length gives no score.
                Sort.LENGTH -> s.duration.takeIf { it > 0 }?.toDouble()
                else -> null
            }
        }
    }
    val grid = pageGrid()
    // "where is this playing": the grid comes round to the song and selects it
    LaunchedEffect(shown) {
        // Restarted whenever shown changes, so the index found always belongs to the list on
        // screen.
        GoToPlaying.asked.collect { id ->
            val i = shown.indexOfFirst { it.id == id }
            // An id not in the current order is ignored.
            if (i >= 0) {
                Selected.choose(id) { Player.play(shown, i) }
                // The head item holds grid index 0, so the song at shown index 4 sits at grid
                // index 5.
                grid.animateScrollToItem(i + 1)
            }
        }
    }
    // Rebuilt only when shown changes. The playing state is handed over as a State, not as its
    // value, and is not a key here.
    val cell = remember(shown) { SongGridItem(shown, shown, now) }
    LazyVerticalGrid(
        GridCells.Adaptive(150.dp), Modifier.fillMaxSize().feather(grid), grid,
        PaddingValues(SIDE, 6.dp, SIDE, 32.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp),
        horizontalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // The count covers every library song.
        across("head") { PlaceHead("songs", "// ${counted(songs.size, "song")} here", "songs", Sorts.SONGS) }
        if (shown.isEmpty()) across("none") { NoneYet(read) }
        // Keyed by song id, so two songs in shown must never share an id.
        items(shown.size, key = { shown[it].id }) { i -> with(cell) { invoke(i) } }
    }
}

/** "1 song", "12 songs". */
private fun counted(n: Int, one: String) = "$n ${if (n == 1) one else one + "s"}"
