/*
 * Builds the listen home page as one lazy column of shelves. The composable collects many flows
 * (library, listening history, server, video and streaming accounts, picks, podcasts) and derives
 * ranked lists with remember, keyed on the inputs each list reads. Background loaders are started
 * through LaunchedEffect blocks, most of them once per entry into the page. A fixed header of
 * continue, update, trust and wrap items comes first. After it, shelves follow in whatever order
 * Fresh.order gives for LISTEN_SHELVES, and each shelf is emitted only when its list is non-empty.
 */
package app.ink.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Keys of the shelves on this page; Fresh.order decides the order they show in. */
private val LISTEN_SHELVES = listOf(
    "fromYours",
    "monday",
    "friday",
    "forYou",
    "videos",
    "dialedIn",
    "yours",
    "madeForYou",
    "kept",
    "tubeMixes",
    "spotify",
    "episodes",
    "mixes",
    "yourMix",
    "nts",
    "because",
    "newToYou",
    "onRepeat",
    "fresh",
    "jumpBack",
    "forgotten",
    "uploads",
    "tubeLists",
    "tubeArtists",
    "tubeRecords",
    "newest",
    "lists",
)

const val LOVED = "~loved"

const val KEPT = "ink:kept"

private val ON_ART = Color(0xFFF1F0EC)

/**
 * open is the only way out of the page: every shelf and every "since" line navigates or plays
 * through it, or through Picks.play with mixScope.
 */
@Composable
fun ListenPage(open: (Page) -> Unit) {
    val albums by Library.albums.collectAsState()
    val songs by Library.songs.collectAsState()
    val heard by Listened.now.collectAsState()
    val seed by Order.seed.collectAsState()
    val account by Server.account.collectAsState()
    Weekly.weeks.collectAsState()
    val lists by Server.playlists.collectAsState()
    LaunchedEffect(Unit) { Weekly.load() }
    // Taken once per change in what was heard, so the hour and "forgotten" shelves hold still.
    val now = remember(heard) { System.currentTimeMillis() }
    val byId = remember(albums) { albums.associateBy { it.id } }
    // Songs that have an hour score for the current minute of the week, highest score first,
    // capped at 60; songs with no score for that minute are dropped by mapNotNull.
    val hourSongs = remember(songs, heard) {
        val minute = Listening.minuteOfWeek(now)
        songs.mapNotNull { s -> heard.hour(s.id, minute)?.let { s to it } }
            .sortedByDescending { it.second }
            .map { it.first }
            .take(60)
    }
    // Turns hour songs into their albums in score order, keeping the first occurrence of each
    // album and skipping songs whose album is not in the library.
    val hourRecords = remember(hourSongs, byId) {
        hourSongs.mapNotNull { byId[it.albumId] }.distinctBy { it.id }.take(21)
    }
    // Seeded order of the whole library using "r:" keys, so a new seed reshuffles this shelf and
    // an unchanged seed keeps it stable.
    val shelf = remember(albums, seed) { Order.of(albums, seed) { "r:${it.id}" }.take(21) }
    // Hour records lead and the seeded shelf fills the rest; for example 5 hour records plus a
    // shelf of 21 that repeats 2 of them gives 5 + 16 = 21.
    val first = remember(hourRecords, shelf) { (hourRecords + shelf).distinctBy { it.id }.take(21) }
    val lately = remember(albums, heard) {
        albums.mapNotNull { a -> heard.lately("r:" + a.id)?.let { a to it } }
            .sortedByDescending { it.second }
            .map { it.first }
            .take(16)
    }
    // Uses the same "now" as the hour shelf, so both shelves change only when the history changes.
    val forgotten = remember(albums, heard) {
        albums.mapNotNull { a -> heard.forgotten("r:" + a.id, now)?.let { a to it } }
            .sortedByDescending { it.second }
            .map { it.first }
            .take(16)
    }
    // Refetched when the account or library changes; ids the server returns that are not in the
    // local library are dropped.
    val newest by produceState(emptyList<Album>(), account, albums) {
        value = Server.newest(16).mapNotNull { byId[it] }
    }
    val stars = remember { Stations.curated().filter { it.star } }
    // Keyed on whether the library is empty, not on its contents: going from 0 to 500 songs
    // restarts the collection, but going from 500 to 510 keeps collecting with the list captured
    // at launch.
    val mixesAll by produceState(emptyList<Mixes.Mix>(), songs.size > 0) {
        Mixes.of(songs).collect { value = it }
    }
    val mixes = unblocked(mixesAll) { it.id }
    val mixScope = rememberCoroutineScope()
    val tubeMixes by TubeAccount.mixes.collectAsState()
    val spotifyHome by SpotifyHome.sections.collectAsState()
    val spotifyPass by SpotifyHanded.pass.collectAsState()
    // Runs when a pass appears or disappears; the current value is read, so when the pass is gone
    // nothing is refreshed.
    LaunchedEffect(spotifyPass != null) {
        SpotifyHanded.pass.value?.let(SpotifyShelves::refresh)
    }
    val uploads = shown(TubeAccount.uploads) { it.id }
    val tubeLists by TubeAccount.playlists.collectAsState()
    val liked by TubeAccount.liked.collectAsState()
    val tubeRecords by TubeAccount.records.collectAsState()
    val tubeArtists by TubeAccount.artists.collectAsState()
    val tubeFresh = shown(TubeAccount.fresh) { it.id }
    val keptIds by Offline.kept.collectAsState()
    // Albums with at least one kept song, in library order, first 16.
    val keptRecords = remember(keptIds, albums) {
        albums.filter { a -> a.songs.any { it.id in keptIds } }.take(16)
    }
    // Recomputed off the main thread whenever the history or the liked list changes.
    val onRepeat by produceState(emptyList<Song>(), heard, liked) {
        value = withContext(Dispatchers.IO) { Listened.onRepeat(liked) }
    }
    // Started again only when the library switches between empty and non-empty.
    LaunchedEffect(songs.isNotEmpty()) { Discover.start(songs) }
    val list = pageList()
    LaunchedEffect(Unit) {
        Picks.start()
        Picks.startFriday()
        Picks.startElectronic()
        Updates.check()
    }
    val update by Updates.offer.collectAsState()
    val shut by Server.shut.collectAsState()
    val pickedRecords = shown(Picks.records) { it.pick.id }
    val pickedSongs = shown(Picks.songs) { it.pick.id }
    val friday by Picks.friday.collectAsState()
    val electronic = shown(Picks.electronic) { it.id }
    val freshReleases by Picks.fresh.collectAsState()
    val brought by Fresh.brought.collectAsState()
    val finds by Finds.weeks.collectAsState()
    LaunchedEffect(Unit) { Finds.start() }
    // Starts from whether the file exists; dismissing the trust shelf sets only this in-memory
    // flag.
    var knowMeShut by remember { mutableStateOf(File(Home.dir, "know-me-shut").exists()) }
    // Picks.yours reads only heard, songs and brought, but the picks flows are also keys so that a
    // refresh of any pick list recomputes this shelf.
    val yours = remember(pickedRecords, pickedSongs, friday, electronic, freshReleases, heard, songs, brought) {
        Picks.yours(heard, songs, brought)
    }
    val fromYours = unblocked(yours) { it.pick.id }
    val taste by Fresh.taste.collectAsState()
    val visit by Fresh.visit.collectAsState()
    val sinceAt by Fresh.since.collectAsState()
    // Order is worked out again only when the visit value changes, so shelves stay put while the
    // page is open.
    val order = remember(visit) { Fresh.order(LISTEN_SHELVES) }
    // Picks already shown among your subscriptions are left out here.
    val pickedForYou = remember(pickedRecords, pickedSongs, fromYours, taste) {
        // Keys of the subscription picks; a record that has the same Curation.key in both lists
        // appears only under "from your subscriptions".
        val above = fromYours.map { Curation.key(it.pick) }.toSet()
        Fresh.rank((pickedRecords + pickedSongs).filter { Curation.key(it.pick) !in above }, taste).take(16)
    }
    val continued = continueOffer()
    val firstHeard by EggsNow.first.collectAsState()
    val made by Discover.mixes.collectAsState()
    val because by Discover.because.collectAsState()
    val newTo = shown(Discover.newToYou) { it.pick.id }
    val episodes by Pods.fresh.collectAsState()
    LaunchedEffect(Unit) { Pods.refresh() }
    val mixtapes by produceState(remember { Stations.mixtapes() }) {
        value = Stations.freshMixtapes().ifEmpty { value }
    }
    // What turned up since the last visit: up to four lines, and everything listed is marked seen.
    val sinceLines = remember(fromYours, pickedForYou, newest, episodes, sinceAt) {
        val at = sinceAt
        // With no previous visit time there is nothing to compare against, so the list is empty
        // and nothing is marked seen.
        if (at != null) {
            fun new(key: String): Boolean = Fresh.seen.isNew(key, at)
            val out = ArrayList<NewLine>()
            // At most two new subscription picks, each with its own line.
            fromYours.filter { new(Fresh.key(it.pick)) }.take(2).forEach { y ->
                out += NewLine(Fresh.key(y.pick), y.pick.title, y.pick.artist.lowercase() + ", new") {
                    Picks.play(y, mixScope, open)
                }
            }
            // Only the first non-stretch pick that is new; the reason suffix is added only when
            // Fresh.reason returns one.
            pickedForYou.firstOrNull { !it.stretch && new(Fresh.key(it.item.pick)) }?.let { p ->
                out += NewLine(
                    Fresh.key(p.item.pick),
                    p.item.pick.title,
                    p.item.pick.artist.lowercase() + (Fresh.reason(p.item, false, taste)?.let { ", $it" } ?: ""),
                ) { Picks.play(p.item, mixScope, open) }
            }
            // All new server albums collapse into one line; 3 new albums give the first title with
            // ", and 2 more".
            newest.filter { new("server:" + it.id) }.let { n ->
                n.firstOrNull()?.let { a ->
                    out += NewLine(
                        "server:" + a.id,
                        a.title,
                        a.artist.lowercase() + ", on your server" + (if (n.size > 1) ", and " + (n.size - 1) + " more" else ""),
                    ) { open(Page.Record(a.id)) }
                }
            }
            // Same collapsing for episodes: one new episode reads "new episode", while 4 read "and
            // 3 more episodes".
            episodes.filter { new("ep:" + it.id) }.let { n ->
                n.firstOrNull()?.let { e ->
                    out += NewLine(
                        "ep:" + e.id,
                        e.title,
                        e.album.lowercase() + ", " + (if (n.size > 1) "and " + (n.size - 1) + " more episodes" else "new episode"),
                    ) { Player.play(listOf(e)) }
                }
            }
            // Every newest album and every episode is marked shown, whether or not it got a line;
            // this happens only when the remember keys change.
            newest.forEach { Fresh.seen.shown("server:" + it.id) }
            episodes.forEach { Fresh.seen.shown("ep:" + it.id) }
            // Up to five lines can be built (2 + 1 + 1 + 1), so with all of them present the
            // episode line is the one cut.
            out.take(4)
        } else {
            emptyList()
        }
    }
    // feather and the contentPadding use the same list state and the SIDE inset as the rest of the
    // page layout.
    LazyColumn(
        Modifier.fillMaxSize().feather(list),
        state = list,
        contentPadding = PaddingValues(SIDE, 6.dp, SIDE, 40.dp),
        verticalArrangement = Arrangement.spacedBy(GAP),
    ) {
        // Header items come before the ordered shelves and do not depend on Fresh.order.
        if (continued != null) item { ContinueShelf(continued, hide = shut) }
        update?.let { offer -> item { UpdateShelf(offer) } }
        // Shown only while nothing has a first-heard time and the user has not dismissed it.
        if (firstHeard == 0L && !knowMeShut) item { TrustShelf(heard) { knowMeShut = true } }
        if (brought.isNotEmpty()) item { BringItWrap(brought, last = sinceAt) }
        // Keys from Fresh.order that match no branch are skipped by the else branch.
        order.forEach { key ->
            when (key) {
                "dialedIn" -> if (sinceLines.isNotEmpty()) item { SinceShelf(sinceLines) }
                "fromYours" -> if (fromYours.isNotEmpty()) item {
                    BringItSection("from your subscriptions", fromYours, mixScope, open)
                }
                "monday" -> if (finds.isNotEmpty()) item { WeeklyShelf(finds.first(), open) }
                "forYou" -> if (pickedForYou.isNotEmpty()) item {
                    BringItSection("for you", pickedForYou.map { it.item }, mixScope, open, taste = taste)
                }
                "yours" -> if (first.isNotEmpty()) item {
                    YoursShelf(first, hourSongs, hourRecords, now, open)
                }
                "onRepeat" -> if (onRepeat.isNotEmpty()) item {
                    Shelf("on repeat", "what you've played", onRepeat, open)
                }
                "videos" -> if (uploads.isNotEmpty()) item { Section(uploads, open) }
                "kept" -> if (keptRecords.isNotEmpty()) item {
                    Shelf("all on this device", keptRecords.size.toString(), keptRecords, open)
                }
                "madeForYou" -> if (made.isNotEmpty()) item { Shelf("made for you", "by your taste", made, open) }
                "mixes" -> if (mixes.isNotEmpty()) item { MixesShelf(mixes, mixScope, open) }
                "tubeMixes" -> if (!tubeMixes.isNullOrEmpty()) item { TubeMixesShelf(tubeMixes!!, open) }
                "spotify" -> if (spotifyPass != null && spotifyHome.isNotEmpty()) item {
                    spotifyHome.forEach { SpotifySection(it, open) }
                }
                "episodes" -> if (episodes.isNotEmpty()) item {
                    Shelf("fresh podcast episodes", "not heard yet", episodes, open)
                }
                "nts" -> if (mixtapes.isNotEmpty()) item { MixtapesShelf(mixtapes, open) }
                "because" -> because.forEach { b -> item { BecauseShelf(b, open) } }
                "newToYou" -> if (newTo.isNotEmpty()) item { Section(newTo, open) }
                "fresh" -> if (tubeFresh.isNotEmpty()) item { Section(tubeFresh, open) }
                "jumpBack" -> if (lately.isNotEmpty()) item { Shelf("jump back in", null, lately, open) }
                "forgotten" -> if (forgotten.isNotEmpty()) item {
                    Shelf("forgotten favorites", null, forgotten, open)
                }
                "tubeLists" -> if (tubeLists.isNotEmpty()) item { Section(tubeLists, open) }
                "tubeArtists" -> if (!tubeArtists.isNullOrEmpty()) item {
                    ArtistShelf("your artists", "on YouTube", tubeArtists!!, open)
                }
                "tubeRecords" -> if (tubeRecords.isNotEmpty()) item { Section(tubeRecords, open) }
                "newest" -> if (newest.isNotEmpty()) item { Section(newest, open) }
                "lists" -> if (lists.isNotEmpty()) item { Shelf("playlists", "from your server", lists, open) }
                else -> {}
            }
        }
    }
}
