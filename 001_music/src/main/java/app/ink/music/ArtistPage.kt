/*
 * Builds an artist's page from the library's album and song flows and a stream of artist details
 * from `Artists.of`, merging what the library holds with what the service reports. Filtered and
 * derived lists (records, theirs, top, playable, tubeAlbums, alsoLike) feed small composable
 * lambdas for the photo, about box, numbers, play bar and chart. These lambdas are laid out either
 * as two side-by-side lazy columns or as one, depending on `compact`. The `reading` flag is
 * shared: the about box sets it and the `Reading` sheet clears it. `statLine` turns the counts
 * into one dotted summary line.
 */
package app.ink.music

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private val SONGS = 720.dp

/** An artist's page: the photo, about box, what they're famous for, and their catalogue. */
@Composable
fun ArtistPage(name: String, id: String, open: (Page) -> Unit, onClose: () -> Unit) {
    val albums by Library.albums.collectAsState()
    val songs by Library.songs.collectAsState()
    // Albums whose artist matches the name, ignoring case, in ascending year order; recomputed
    // only when the album list or the name changes.
    val records = remember(albums, name) {
        albums.filter { it.artist.equals(name, ignoreCase = true) }.sortedBy { it.year }
    }
    // A song counts as theirs if any credit in its ", "-separated artist field matches, or its
    // album artist does; for example "Ana, Bo" matches the name "bo".
    val theirs = remember(songs, name) {
        songs.filter { s ->
            s.artist.split(", ").any { it.equals(name, ignoreCase = true) } ||
                s.albumArtist.equals(name, ignoreCase = true)
        }
    }

    // Starts as null and restarts collection whenever the name or id changes, so stale details
    // from a previous artist are dropped; each emission replaces the value.
    val info by produceState<ArtistInfo?>(null, name, id) { Artists.of(name, id).collect { value = it } }
    // The artist's details as read once for this composition.
    val current = info
    // Warm the first few related artists ahead of a tap.
    LaunchedEffect(current?.id) { current?.like?.take(5)?.forEach { Artists.warm(it.name, it.id) } }
    // Show the bare related artists at once, then the resolved ones.
    val alsoLike by produceState(current?.like ?: emptyList(), current?.name, current?.like) {
        val tube = current?.like.orEmpty()
        value = tube
        // Resolution runs only when details exist and the list is non-empty, off the main thread;
        // if the keys change meanwhile, the producer is cancelled and the bare list is shown
        // again.
        if (current != null && tube.isNotEmpty()) {
            value = withContext(Dispatchers.IO) { resolveAlsoLike(current, tube, name) }
        }
    }
    // Up to six top tracks, taking the library's copy where the title matches.
    val top = remember(current, theirs) {
        // If the service reports eight top tracks, only the first six are kept, and any whose
        // title equals a library song, ignoring case, is swapped for that song.
        current?.top.orEmpty().take(6).map { t ->
            theirs.firstOrNull { it.title.equals(t.title, ignoreCase = true) } ?: t
        }
    }
    // Their top tracks first, then the rest of theirs, each once.
    val playable = remember(top, theirs) { (top + theirs).distinctBy { it.id } }
    // Their albums from the service that the library doesn't hold.
    val tubeAlbums = remember(current, records) {
        // Matching is by title only, ignoring case, so a service album with the same title as a
        // library record is hidden even if it differs otherwise.
        current?.albums.orEmpty().filter { t -> records.none { it.title.equals(t.title, ignoreCase = true) } }
    }

    // Keyed on the name so the long read closes when another artist is shown.
    var reading by remember(name) { mutableStateOf(false) }
    // After a name or id change, `patient` stays true for 1.5 seconds; `waiting` is true only
    // while details are still null inside that window, after which the about box shows its
    // fallback text instead of nothing.
    var patient by remember(name, id) { mutableStateOf(true) }
    LaunchedEffect(name, id) { delay(1500); patient = false }
    val waiting = info == null && patient

    val pageState = pageList()
    // Falls back to the requested name while details are missing or carry a blank name.
    val shown = current?.name?.takeIf { it.isNotBlank() } ?: name

    // --- The photo.
    val picture = @Composable { size: Dp ->
        Cover(name = shown, artist = shown, subject = current?.id ?: name,
            size = size, corners = if (size > 200.dp) 22.dp else 14.dp,
            url = current?.let { coverArt(it, compact = false) },
            tap = current?.let { { ImageViewer.art(shown, it, hires(it)) } })
    }

    // --- The about box, with its source and fold.
    val about = @Composable { size: TextUnit, lines: Int ->
        val cited = current?.about?.let { Bio.of(it) }
        if (cited != null) {
            // The box is capped at 270dp only when the text size is exactly 17sp, else at 220dp;
            // tapping the text sets `reading`, which opens the sheet below the column.
            Box(Modifier.heightIn(max = if (size == 17.sp) 270.dp else 220.dp)) {
                Bio.Text(shown, cited.first, cited.second, size, maxLines = lines) { reading = true }
            }
        } else {
            Text(
                when {
                    waiting -> ""
                    current != null || records.isNotEmpty() || tubeAlbums.isNotEmpty() ->
                        "$shown's biography isn't collected yet - a few sentences will be written here."
                    else -> "No one called $name here yet."
                },
                color = if (current != null || records.isNotEmpty()) Milk else Mute, fontSize = size, lineHeight = size * 1.65f,
            )
        }
    }

    // --- Their numbers, under all of it.
    val counts = @Composable {
        // `statLine` gives null when nothing can be counted, and then no text is drawn at all.
        val nums = statLine(records.size, tubeAlbums.size, current?.subscribers, theirs.size, info?.views)
        if (nums != null) Text(nums, color = Mute, fontSize = 16.sp, letterSpacing = 1.sp)
    }

    // Play or shuffle.
    val actions = @Composable {
        // Channels are stripped from the playable list, and the play source key uses the service
        // id when known, otherwise the requested id.
        PlayBar(
            Modifier.fillMaxWidth().semantics(mergeDescendants = true) {},
            remember(playable) { playable.withoutChannels() },
            "artist:${current?.id ?: id}",
        )
    }

    // A thin line between the about part and the tracks.
    val rule = @Composable {
        Spacer(Modifier.fillMaxWidth().height(1.dp).background(Mute))
    }

    // --- Their top tracks, as a chart.
    val chart = @Composable { start: Int, rows: List<Song> ->
        rows.forEachIndexed { n, s ->
            val i = start + n
            // `i` counts from `start`, so it is shown one-based, and it also indexes into `top`
            // for playing and banning; that only lines up when the rows passed in are slices of
            // `top` at that offset.
            SongRow(i + 1, s, i, top, onPlay = { Library.play(top, i) },
                banned = i in Library.banned, onBan = { Library.toggleBan(top, i) },
                flow = false,
                onAlbum = { open(Page.AlbumFrom(s)) })
        }
    }

    // The outer box lets the reading sheet lie over the whole page.
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Close(onClose)
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // With `side` on, a fixed 300dp column holds the photo, actions, about and counts,
                // and a weighted column holds the catalogue and related artists; otherwise
                // everything is in one scrolling column.
                val side = compact
                // True when there is anything of theirs to list, which `aboutHeader` uses to
                // choose its wording.
                val counted = records.isNotEmpty() || tubeAlbums.isNotEmpty() ||
                    theirs.isNotEmpty() || top.isNotEmpty()

                if (side) Row(Modifier.fillMaxSize().padding(start = 56.dp, end = 20.dp, top = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
                    // Only the right-hand column takes `pageState`; both use its bottom padding.
                    LazyColumn(Modifier.width(300.dp).fillMaxHeight(), contentPadding = PaddingValues(bottom = pageState.bottom), verticalArrangement = Arrangement.spacedBy(22.dp)) {
                        item {
                            Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
                                picture(280.dp)
                                actions()
                            }
                        }
                        item { about(15.sp, 8) }
                        item { counts() }
                    }
                    LazyColumn(Modifier.weight(1f).fillMaxHeight(), state = pageState,
                        contentPadding = PaddingValues(end = 8.dp, bottom = pageState.bottom), verticalArrangement = Arrangement.spacedBy(22.dp)) {
                        repertoire(shown, records, top, open) { start, rows -> chart(start, rows) }
                        related(alsoLike)
                    }
                } else LazyColumn(Modifier.fillMaxSize(), state = pageState, contentPadding = PaddingValues(start = if (compact) 24.dp else 56.dp, end = 20.dp, top = 12.dp, bottom = pageState.bottom)) {
                    item { picture(if (compact) 180.dp else 220.dp) }
                    item { aboutHeader(shown, records.size, tubeAlbums.size, current, counted, waiting) }
                    item { actions() }
                    item { about(if (compact) 14.sp else 15.sp, 8) }
                    item { Spacer(Modifier.height(16.dp)) }
                    item { counts() }
                    item { Spacer(Modifier.height(28.dp)); rule() }
                    repertoire(shown, records, top, open) { start, rows -> chart(start, rows) }
                    related(alsoLike)
                }
            }
        }

        // The long read, when there is a biography to show.
        val sheet = current?.about?.let { Bio.of(it) }?.takeIf { it.first.isNotEmpty() }
        if (sheet != null) Reading(reading, shown, sheet.first, sheet.second) { reading = false }
    }
}

/** A number under their name, whatever of it we can count - catalogue, and their own channel. */
private fun statLine(records: Int, tube: Int, subscribers: String?, stored: Int, plays: String?): String? {
    val parts = buildList {
        if (records > 0) add(plural(records, "album"))
        // The channel line leads when subscribers are known and tube releases are at least a third
        // of the records. With records=2, tube=1 and "1.2M" subscribers, 1*3=3 ≥ 2 gives "2 albums
        // · 1 record and singles: 1.2M subscribers, …". With records=4 and tube=1, 3 < 4, so the
        // `when` below runs and yields "1 release: …".
        if (subscribers != null && tube * 3 >= records) {
            add("${plural(tube, "record")} and singles: $subscribers subscribers, ${plural(stored, "video")} stored")
            plays?.let { add(it) }
        } else when {
            tube > 0 -> add("${plural(tube, "release")}: $subscribers subscribers, ${plural(stored, "video")} stored")
            subscribers != null -> add("$subscribers subscribers, ${plural(stored, "video")} stored")
            stored > 0 -> add("${plural(stored, "song")} stored")
        }
        // Plays on their own only when no albums or songs are counted.
        if (records == 0 && stored == 0) plays?.let { add(it) }
    }
    // Parts are joined with a middle dot; an empty result becomes null so callers can skip the
    // line.
    return parts.joinToString(" · ").takeIf { it.isNotEmpty() }
}
