/*
 * Wraps the home screen's sections and labels as lazy-list items: each extension adds exactly one
 * item to the list it is called on. The two composable values are not items, so a caller places
 * the podcasts button and heart sprite where it likes.
 */
package app.ink.music

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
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
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextOverflow
import kotlinx.coroutines.withTimeoutOrNull
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import java.util.Locale
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import java.util.Calendar
import androidx.compose.foundation.combinedClickable
import androidx.compose.ui.draw.clip
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.DisposableEffect
import java.text.SimpleDateFormat
import java.util.Date
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import java.time.LocalDate
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.Job
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal fun LazyListScope.networkShutItem() {
    item { NetworkShut() }
}

internal fun LazyListScope.frequencyCardItem() {
    item { FrequencyCard() }
}

internal fun LazyListScope.mixItem() {
    item {
        // The trailing lambda passes its argument straight on to TempoMixes.yours.
        MixAt("your music", "MIX YOUR MUSIC",
            "what you play, love and keep, at a tempo, each into the next on the beat") { TempoMixes.yours(it) }
    }
}

internal fun LazyListScope.madeForYouItem() {
    item { MadeForYou() }
}

// the podcasts entry as a word button
internal val podcastsWordItem: @Composable () -> Unit = {
    Word("podcasts", pixel(14.sp, Ink.mid), touch = 8.dp) { Nav.go("podcasts") }
}

internal fun LazyListScope.hereLabelItem() {
    item { Label("here, on this computer") }
}

internal fun LazyListScope.pickedListsItem() {
    item { PickedLists() }
}

internal fun LazyListScope.followingLabelItem() {
    item { Label("following") }
}

internal fun LazyListScope.youtubeLabelItem() {
    item { Label("on youtube music") }
}

/**
 * This draws a HEART sprite in RED at 6.dp.
 */
internal val heartSpriteItem: @Composable () -> Unit = {
    Sprite(HEART, RED, 6.dp)
}

/*
 * Builds the listen home page as one lazy column of shelves. The composable collects many flows
 * (library, listening history, server, video and streaming accounts, picks, podcasts) and derives
 * ranked lists with remember, keyed on the inputs each list reads. Background loaders are started
 * through LaunchedEffect blocks, most of them once per entry into the page. A fixed header of
 * continue, update, trust and wrap items comes first. After it, shelves follow in whatever order
 * Fresh.order gives for LISTEN_SHELVES, and each shelf is emitted only when its list is non-empty.
 */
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
 * through it, or through openShown with mixScope.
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
    val mixes = mixesAll.unblocked(::mixLine)
    val mixScope = rememberCoroutineScope()
    val tubeMixes by TubeAccount.mixes.collectAsState()
    val spotifyHome by SpotifyHome.sections.collectAsState()
    val spotifyPass by SpotifyHanded.pass.collectAsState()
    // Runs when a pass appears or disappears; the current value is read, so when the pass is gone
    // nothing is refreshed.
    LaunchedEffect(spotifyPass != null) {
        SpotifyHanded.pass.value?.let(SpotifyShelves::refresh)
    }
    val uploads = TubeAccount.uploads.shown(::songLine)
    val tubeLists by TubeAccount.playlists.collectAsState()
    val likedState = TubeAccount.liked.collectAsState()
    val liked by likedState
    val tubeRecords by TubeAccount.records.collectAsState()
    val tubeArtists by TubeAccount.artists.collectAsState()
    val tubeFresh = TubeAccount.fresh.shown(::tubeAlbumLine)
    val keptIds by Offline.kept.collectAsState()
    // Albums with at least one kept song, in library order, first 16.
    val keptRecords = remember(keptIds, albums) {
        albums.filter { a -> a.songs.any { it.id in keptIds } }.take(16)
    }
    // Recomputed off the main thread whenever the history or the liked list changes.
    val onRepeat by produceState(emptyList<Song>(), heard, liked) {
        value = withContext(Dispatchers.IO) { repeatCandidates(likedState) }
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
    val pickedRecords = Picks.records.shown(::shownLine)
    val pickedSongs = Picks.songs.shown(::shownLine)
    val friday by Picks.friday.collectAsState()
    val electronic = Picks.electronic.shown(::pickLine)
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
    val fromYours = yours.unblocked(::shownLine)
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
    val newTo = Discover.newToYou.shown(::freshLine)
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
            fun new(key: String): Boolean = isUnseenSince(at, key)
            val out = ArrayList<NewLine>()
            // At most two new subscription picks, each with its own line.
            fromYours.filter { new(Fresh.key(it.pick)) }.take(2).forEach { y ->
                out += NewLine(Fresh.key(y.pick), y.pick.title, y.pick.artist.lowercase() + ", new") {
                    openShown(y, mixScope, open)
                }
            }
            // Only the first non-stretch pick that is new; the reason suffix is added only when
            // Fresh.reason returns one.
            pickedForYou.firstOrNull { !it.stretch && new(Fresh.key(it.item.pick)) }?.let { p ->
                out += NewLine(
                    Fresh.key(p.item.pick),
                    p.item.pick.title,
                    p.item.pick.artist.lowercase() + (Fresh.reason(p.item, false, taste)?.let { ", $it" } ?: ""),
                ) { openShown(p.item, mixScope, open) }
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
        verticalArrangement = Arrangement.spacedBy(28.dp),
    ) {
        // Header items come before the ordered shelves and do not depend on Fresh.order; the
        // offer to continue keeps away while the network is shut.
        continueCascade(!shut, continued)
        update?.let { u -> item { UpdateItem(u) } }
        // Shown only while nothing has a first-heard time and the user has not dismissed it.
        if (firstHeard == null && !knowMeShut) item { KnowMe { knowMeShut = true } }
        if (brought.isNotEmpty()) item { BringItWrap(brought, last = sinceAt) }
        // the anniversary of the first listen, frequency, the doors to charts, new releases and
        // moods, and the sheet of what fits this hour of the week
        heardCascade(true, firstHeard?.takeIf { Eggs.anniversary(it.at) > 0 })
        frequencyCardItem()
        doorsCascade(true, open)
        dialedInCascade(true, open)
        // your artists' shows near your city
        item { OnTourShelf() }
        // Keys from Fresh.order that match no branch are skipped by the else branch.
        order.forEach { key ->
            when (key) {
                "dialedIn" -> if (sinceLines.isNotEmpty()) item { SinceYouWereHere(sinceAt!!, sinceLines) }
                "fromYours" -> if (fromYours.isNotEmpty()) item { fromYoursItem(fromYours, open) }
                "monday" -> finds[Finds.Kind.MONDAY]?.let { week -> item { mondayFindsItem(week) } }
                "friday" -> finds[Finds.Kind.FRIDAY]?.let { week -> item { fridayFindsItem(week) } }
                "forYou" -> if (pickedForYou.isNotEmpty()) item { pickedForYouItem(pickedForYou, open) }
                "yours" -> if (first.isNotEmpty()) item {
                    hourShelfItem(hourSongs, hourRecords, now, first, open)
                }
                "onRepeat" -> if (onRepeat.isNotEmpty()) item {
                    SongsShelf("ON REPEAT", "what you've played", onRepeat)
                }
                "videos" -> item { newVideosItem(open) }
                "kept" -> records("all on this device", keptRecords.size.toString(), keptRecords, open)
                "madeForYou" -> madeForYouShelf(made)
                "mixes" -> if (mixes.isNotEmpty()) mixShelf(mixes, mixScope)(this)
                "yourMix" -> mixItem()
                "tubeMixes" -> tubeMixesShelf(tubeMixes, open)
                "spotify" -> spotifyHomeShelves(open, spotifyPass, spotifyHome)
                "episodes" -> episodeShelf(episodes)(this)
                "nts" -> mixtapes(mixtapes)
                "because" -> becauseYouLoved(because, open)
                "newToYou" -> if (newTo.isNotEmpty()) newToYouItem(open)
                "fresh" -> if (tubeFresh.isNotEmpty()) item { freshItem(tubeFresh, open) }
                "jumpBack" -> records("jump back in", "", lately, open)
                "forgotten" -> records("forgotten favorites", "", forgotten, open)
                "uploads" -> uploadsCascade(true, uploads)
                "tubeLists" -> tubeListsCascade(tubeLists, open)
                "tubeArtists" -> yourArtistsBlock(tubeArtists, open)
                "tubeRecords" -> recordsSection(tubeRecords, open)
                "newest" -> newest(newest, open)
                "lists" -> lists(lists, open)
                else -> {}
            }
        }
    }
}

// What listening came in from elsewhere since the last visit: whose it was, where from, and who
// leads it.
@Composable
private fun BringItWrap(brought: List<Brought>, last: Long?) {
    val fresh = brought.filter { last == null || it.at > last }
    if (fresh.isEmpty()) return
    Column(Modifier.widthIn(max = 640.dp)) {
        Section("BROUGHT IN", "your listening from elsewhere, now part of what ink music knows")
        fresh.forEach { b ->
            BasicText("${b.user}, from ${b.from}".lowercase(), Modifier.padding(top = 6.dp), pixel(14.sp))
            BasicText(b.artists.entries.sortedByDescending { it.value }.take(5).joinToString("  ·  ") { it.key }.lowercase(),
                style = pixel(12.sp, Ink.mid), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/*
 * Draws a fixed-size album tile whose square cover starts as a text mark or typographic face and
 * switches to an artist portrait once a background lookup succeeds. Title and artist sit below the
 * cover, and the whole tile is wrapped in a context menu. The portrait search runs in
 * produceState, so it is tied to the tile's time on screen.
 */
/**
 * One tube entry as a mix/album tile. The cover is a lead artist's portrait once one loads; the
 * square shows the mark and the title over it. The tile sits inside a menu offering open / play /
 * shuffle.
 */
@Composable
internal fun MixTile(a: TubeAlbum, onClick: () -> Unit) {
    // Keyed on a, so a different album restarts the search. If no lead yields a photo, value stays
    // null and the fallback cover remains.
    val pic = produceState<Song?>(null, a) {
        // Ask for the lead artists by name and each one's portrait, using whichever has art
        // first. Capped at five leads with a timeout each, so it always settles.
        for (who in TubeMixes.leads(a.artist).take(5)) {
            // A thrown lookup or a timeout both become null, and either one skips to the next lead
            // rather than ending the search.
            val info = runCatching { withTimeoutOrNull(10_000) { artistInfo(who) } }.getOrNull() ?: continue
            // Setting value and then returning means the first lead with a photo wins, and later
            // leads are never queried.
            info.photo?.let { value = faceSong(who, it, true); return@produceState }
        }
    }
    // Computed once per album.
    val mark = remember(a) { TubeMixes.mark(a.title, a.art) }
    // The menu — open / play / shuffle — around the tile.
    WithMenu(remember(a, onClick) { {
        listOf(listOf(
            "open" to onClick,
            "play" to { playTube(a) },
            "shuffle" to { playTube(a, shuffle = true) },
        ))
    } }) {
        // The portrait when one has loaded, the mark over it, the title under it; an album with
        // no mark shows none.
        MixTileBody(onClick, a, mark.orEmpty(), pic.value)
    }
}

/*
 * Renders a width-capped section listing new lines since a given time, headed by a label from
 * Moment.since. Each line becomes a row whose single interaction source feeds both hover tracking
 * and clicks. Hovering brightens the row's title, and a click calls Fresh.tapped with the line's
 * key before l.go(), with that handler wrapped by felt.
 */
// Draws the "since you were here" section: a heading, then one tappable row per line.
@Composable
private fun SinceYouWereHere(since: Long, lines: List<NewLine>) {
    Column(Modifier.widthIn(max = 640.dp)) {
        // Locale.ROOT keeps the uppercasing the same whatever the device language is set to.
        BasicText(Moment.since(since).uppercase(Locale.ROOT), style = headline(24.sp))
        Spacer(Modifier.height(8.dp))
        lines.forEach { l ->
            val src = remember { MutableInteractionSource() }
            // This is true only while a pointer is over the row, and it picks the title colour
            // below.
            val over by src.collectIsHoveredAsState()
            // hoverable and clickable share src, so one source holds both states. With indication
            // set to null there is no press effect, which leaves the title's brightening as the
            // only visual feedback.
            Row(
                Modifier
                    .fillMaxWidth()
                    .hoverable(src)
                    .clickable(
                        interactionSource = src,
                        indication = null,
                        // Tapping a line dismisses it, then follows it.
                        onClick = felt(onClick = remember(l) { { Fresh.tapped(l.key); l.go() } }),
                    )
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                val style = pixel(14.sp)
                BasicText("+", Modifier.width(24.dp), style = style)
                // weight(1f) gives the text column all the width left after the 24dp marker, so
                // both texts cut off with an ellipsis at the row's edge.
                Column(Modifier.weight(1f)) {
                    BasicText(
                        l.title.uppercase(Locale.ROOT),
                        style = headline(17.sp, if (over) brighter(Ink.ink) else Ink.ink),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // The line's said text sits under the title in smaller mid-tone type, also
                    // held to a single line.
                    BasicText(
                        l.said,
                        style = pixel(12.sp, Ink.mid),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/*
 * a compose prompt that asks for a scrobble service and a user name. the service is picked by
 * tapping one of two words, and the name is typed into a field. both the field's submit and the
 * BRING IT IN word go through go(), which sets the bringing state that relabels and dims the
 * button. "not now" writes a marker file instead and then calls shut.
 */
/**
 * asks which scrobble service and name to bring listening in from. "not now" leaves
 * a know-me-shut mark in the home folder and closes.
 */
@Composable
private fun KnowMe(shut: () -> Unit) {
    // where starts on last.fm and is only ever set to one of the two listed words, so one of them
    // is always lit.
    val where = remember { mutableStateOf("last.fm") }
    val name = remember { mutableStateOf("") }
    val bringing = remember { mutableStateOf(false) }
    val said = remember { mutableStateOf<String?>(null) }
    // a blank name or a bring already under way makes this a no-op, so a second tap or enter
    // doesn't start again.
    fun go() = knowMeGo(bringing, name, said, where)
    Column(Modifier.widthIn(max = 560.dp)) {
        Section(
            "DO YOU SCROBBLE?",
            "your listening on last.fm or listenbrainz, brought in by your name, so ink music knows you from today. nothing's sent, no password")
        Row {
            for (w in listOf("last.fm", "listenbrainz"))
                Word(w, pixel(14.sp, if (where.value == w) Ink.ink else Ink.dim), Modifier.padding(end = 26.dp), 8.dp) { where.value = w }
        }
        Spacer(Modifier.height(10.dp))
        Field("your ${where.value} name", name.value, { name.value = it }, "") { go() }
        // said starts null, and while it's null neither the message nor its spacer is drawn.
        said.value?.let { BasicText(it, style = pixel(12.sp, Ink.ink)); Spacer(Modifier.height(8.dp)) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // the headline is full ink only when a name is typed and nothing is bringing.
            // otherwise it's dim, though a tap still reaches go, which makes the same check.
            Word(if (bringing.value) "BRINGING IT IN" else "BRING IT IN",
                headline(28.sp, if (name.value.isNotBlank() && !bringing.value) Ink.ink else Ink.dim),
                Modifier.padding(end = 28.dp), 8.dp) { go() }
            Word("not now", pixel(13.sp, Ink.mid), Modifier, 8.dp) {
                // runCatching keeps a failed write from skipping shut(), so the prompt closes
                // either way.
                runCatching { File(Home.dir, "know-me-shut").writeText("") }
                shut()
            }
        }
    }
}

/*
 * Builds rows for the listening home screen: two shelves of critics' picks, a helper that adds
 * album rows to a lazy list, and a label that names the weekday and part of the day. Every tile is
 * pick's tile, which plays the pick or opens its record through the caller's open callback, so the
 * caller handles navigation.
 */
/** Shelf of recent releases by the artists the listener plays. */
@Composable
private fun NewFromYours(list: List<Picks.Shown>, open: (Page) -> Unit) = Column {
    Section("NEW FROM YOUR ARTISTS", "out this week or picked by critics, by artists you play")
    Shelf {
        items(list) { pick -> ShelfItem(pick, open) }
    }
}

/** Shelf of critics' picks ordered by closeness to the listener's taste. */
@Composable
private fun PickedForYou(list: List<ForYou.Placed<Picks.Shown>>, open: (Page) -> Unit) {
    Column {
        Section("PICKED FOR YOU", "the critics' favorites, nearest you first, with a few stretches")
        Shelf {
            items(list) { placed -> ShelfItem(placed.item, open) }
        }
    }
}

/** Adds a titled row of albums to the list; nothing is added when [albums] is empty. */
private fun LazyListScope.records(label: String, line: String, albums: List<Album>, open: (Page) -> Unit) {
    // Returning before item() means an empty list shows no section header either.
    if (albums.isEmpty()) return
    item {
        Column {
            Section(label, line)
            Shelf {
                // Keying by id keeps each tile's identity when the list changes. LazyRow rejects
                // duplicate keys. Each tile says how many tracks the record has.
                items(albums, key = { it.id }) { album ->
                    RecordTile(album, Modifier.width(168.dp), "${album.songs.size} tracks") { open(Page.Record(album.id)) }
                }
            }
        }
    }
}

/** Weekday and part of the day for [at], upper-cased, e.g. "MONDAY MORNING". */
private fun partOfDay(at: Long): String {
    val c = Calendar.getInstance().apply { timeInMillis = at }
    // Locale.ENGLISH keeps English day names on any device. orEmpty turns a missing name into "".
    val day = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ENGLISH).orEmpty()
    // Hours run in the default time zone. For example, hour 16 gives afternoon, and 3 a.m. on a
    // Sunday gives "SUNDAY NIGHT".
    val part = when (c.get(Calendar.HOUR_OF_DAY)) {
        in 5..11 -> "morning"; in 12..16 -> "afternoon"; in 17..20 -> "evening"; else -> "night"
    }
    return "$day $part".uppercase()
}

/*
 * Shows one playlist row for the Listen tab and carries out the copy and rename actions it offers.
 * ListRow draws the row and builds a menu whose rename entry appears only for on-device lists or
 * server lists marked as yours. Both duplicateAsYours and
 * renameList pick their target by the "here:" id prefix: HereLists for on-device lists, Server for
 * the rest. Server work runs in a new Dispatchers.IO coroutine, so the caller returns before it
 * finishes.
 */
// Copy a playlist into the on-device lists: a "here:" list copies its own songs,
// any other fetches them from the server first.
fun duplicateAsYours(p: Server.Playlist) = CoroutineScope(Dispatchers.IO).launch {
    if (p.id.startsWith("here:")) {
        // If HereLists has no list under this id, the copy is still made, just with no songs.
        val mine = HereLists.of(p.id)
        HereLists.duplicate(p.name, mine?.songs ?: emptyList(), after = p.id)
    } else HereLists.duplicate(p.name, Server.playlist(p.id), after = p.id)
}

// One playlist row, used anywhere in the Listen tab.
@Composable
fun ListRow(p: Server.Playlist, said: String? = null, order: List<String>? = null, onClick: () -> Unit) {
    // The same "here:" prefix test that duplicateAsYours and renameList use to choose their
    // target.
    val here = p.id.startsWith("here:")
    // A list you made that the server currently lists.
    val served = !here && p.mine && Server.playlists.collectAsState().value.any { it.id == p.id }
    // Keyed on p.id, so an open rename box closes when this row starts showing a different
    // playlist.
    val renaming = remember(p.id) { mutableStateOf(false) }
    val picked = ListPicking.picked.collectAsState()
    // A remembered one-element array, so writing the time of a picking click does not cause a
    // recomposition the way a state value would.
    val handled = remember { longArrayOf(0L) }
    // Only a list this computer holds, or one the server lists as yours, takes a new name.
    WithMenu({ listRowMenu(onClick, here, p, renaming, served) }) {
        listRowContent(handled, renaming, p, here, order, said, picked, onClick)
    }
}

// Rename a playlist: an on-device list ("here:" id) in HereLists, any other on the server.
fun renameList(id: String, name: String) {
    // The on-device rename completes before this returns. The server rename is only launched, and
    // its result is not reported back.
    if (id.startsWith("here:")) HereLists.rename(id, name)
    else CoroutineScope(Dispatchers.IO).launch { Server.renamePlaylist(id, name) }
}

/*
 * Draws an action row for the picked music lists, matching the picked ids against the stored lists
 * and redrawing whenever either flow changes; delete takes two taps.
 */
// Bar for the picked lists: save them, delete them after confirmation, or clear the picks.
@Composable
private fun PickedLists() {
    val picked by ListPicking.picked.collectAsState()
    val here by HereLists.all.collectAsState()
    // Picked ids with no stored list drop out, so three picks with one list already gone show "2
    // lists picked".
    val lists = here.filter { picked.contains(it.id) }
    // With no matching list, the whole row is left out.
    if (lists.isEmpty()) return

    // Keyed on the picks, so changing the selection discards a pending delete confirmation.
    var sure by remember(picked) { mutableStateOf(false) }
    // The delete confirmation lapses after three seconds.
    LaunchedEffect(sure) {
        if (sure) {
            delay(3000L)
            // Confirming or cancelling first changes the key, which cancels this wait.
            sure = false
        }
    }

    Row(
        modifier = Modifier.padding(bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(24.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicText(
            "${lists.size} ${if (lists.size == 1) "list" else "lists"} picked",
            style = pixel(14.sp),
        )
        Word("save as .inkmusic files", pixel(14.sp, Ink.mid), touch = 8.dp) {
            ListOut.saveAll(lists)
        }
        Word(
            if (sure) "delete ${lists.size}: sure?" else "delete",
            pixel(14.sp, if (sure) Ink.ink else Ink.mid),
            touch = 8.dp,
        ) {
            if (sure) {
                // Deletes the lists matched at this composition, one call each.
                lists.forEach { HereLists.delete(it.id) }
                sure = false
            } else {
                // The first tap only arms the confirmation.
                sure = true
            }
        }
        Word("done", pixel(14.sp, Ink.mid), touch = 8.dp) {
            ListPicking.clear()
        }
    }
}

/*
 * Draws two parts of the lists screen: a row of words that sets a shared grid flag or opens the
 * import page or a file chooser, and a list tile with an action menu. The grid flag lives in
 * ListsGrid and is read as Compose state, so both mode words restyle whenever it changes. The tile
 * keeps a local renaming flag that swaps its face for a name field until a name is committed or
 * cancelled.
 */
// Switches the lists between list and grid mode, and links to the import page and to files.
@Composable
private fun ListsView(open: (Page) -> Unit) {
    // The active mode is drawn in Ink.ink and the other in Ink.dim.
    val grid by ListsGrid.on.collectAsState()
    val here = HereLists.all.collectAsState()
    Row(Modifier.padding(bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(26.dp), verticalAlignment = Alignment.Top) {
        Word("list", pixel(14.sp, if (!grid) Ink.ink else Ink.dim), touch = 8.dp) { ListsGrid.set(false) }
        Word("grid", pixel(14.sp, if (grid) Ink.ink else Ink.dim), touch = 8.dp) { ListsGrid.set(true) }
        Word("from spotify", pixel(14.sp, Ink.mid), touch = 8.dp) { open(Page.Import) }
        // list files chosen are opened; songs chosen make a new list
        Word("from files", pixel(14.sp, Ink.mid), touch = 8.dp) { chooseFiles { listsPageOpenFiles(it, open); listsPageImportNew(it, here, open) } }
    }
}

// A list tile with a menu of the things you can do to the list.
@Composable
internal fun ListTile(name: String, said: String, onClick: () -> Unit, more: List<List<Pair<String, () -> Unit>>> = emptyList(),
                      rename: ((String) -> Unit)? = null, art: @Composable () -> Unit) {
    // Renaming unfolds in place; the tile's name becomes a text field.
    val renaming = remember(name) { mutableStateOf(false) }
    // The menu is a list of sections: the first always holds "open", plus "rename" only when a
    // rename callback exists, and the caller's sections follow in order.
    WithMenu({
        buildList {
            add(buildList {
                add("open" to onClick)
                if (rename != null) add("rename" to { renaming.value = true })
            })
            addAll(more)
        }
    }) {
        // Committing clears the flag after rename runs, and a changed name also resets it through
        // remember(name).
        ListTileContent(renaming, onClick, rename, name, said, art)
    }
}

/*
 * Picks a cover for a list of songs: a dot list when Hand.dots is set, else a 2x2 grid, a single
 * cover or the lettered name, by how many distinct albums appear.
 */
/** A 2x2 grid of covers from four distinct albums, else a single cover, else the lettered name. */
@Composable
fun Mosaic(songs: List<Song>, name: String) {
    if (Hand.dots) { DotListCover(songs, name); return }
    // Keeps each album's first song, so albums A,A,B,C,D give A,B,C,D; recomputed only when songs
    // changes.
    val four = remember(songs) { songs.distinctBy { it.albumId }.take(4) }
    // Three distinct albums fall through to the single cover.
    if (four.size == 4) {
        Column(Modifier.fillMaxSize()) {
            four.chunked(2).forEach { row ->
                Row(Modifier.weight(1f)) {
                    row.forEach { s ->
                        CoverOf(s, s.album, Modifier.weight(1f).aspectRatio(1f), px = 320)
                    }
                }
            }
        }
    } else if (four.isNotEmpty()) {
        // Asks for a larger request size than the grid tiles, since this one cover fills the whole
        // area.
        CoverOf(four[0], four[0].album, Modifier.fillMaxSize(), px = 480)
    } else Lettered(name)
}

/*
 * Collects each list source as Compose state, resolves kept song ids to songs, and hands
 * everything to listsTilesContent, which adds the tiles to one lazy grid; any source change
 * recomposes it.
 */
// The grid of list tiles, built from the server playlists, liked songs, kept
// (offline) songs, tube playlists, hidden, followed and here lists.
@Composable
internal fun ListsTiles(open: (Page) -> Unit) {
    val lists by Server.playlists.collectAsState()
    val loved = lovedSongs()
    val keptIds by Offline.kept.collectAsState()
    // resolve the kept ids to real songs, refreshed whenever the kept set changes
    val kept by produceState(initialValue = emptyList<Song>(), keptIds) {
        // Until this first returns, kept stays the empty initial list, so tiles can briefly show
        // no kept songs while keptIds is not empty.
        value = Offline.songs()
    }
    val tubeLists by TubeAccount.playlists.collectAsState()
    val hiddenIds by HiddenLists.ids.collectAsState()
    val shownHidden by HiddenLists.shown.collectAsState()
    val followed by FollowedLists.lists.collectAsState()
    val here by HereLists.all.collectAsState()
    // Shown as rows unless the grid is chosen.
    if (!ListsGrid.on.collectAsState().value) {
        ListsRows(open, loved, here, lists, followed, tubeLists, hiddenIds)
        return
    }
    // The same state goes to both feather and the grid, so both see one scroll position.
    val grid = pageGrid()
    // Adaptive fits as many columns of at least 176dp as fit: with 600dp usable and 20dp spacing,
    // (600+20)/(176+20) gives 3 columns.
    LazyVerticalGrid(
        GridCells.Adaptive(176.dp), Modifier.fillMaxSize()
            .feather(grid), grid,
        contentPadding = PaddingValues(start = SIDE, top = 14.dp, end = SIDE, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // Passing this hands the grid's scope to the helper, which adds the items.
        listsTilesContent(loved, open, keptIds, kept, here,
            lists, followed,
            tubeLists, hiddenIds, shownHidden, this)
    }
}

/*
 * The lists as rows: how the lists show, loved and what is kept here, the smart lists, your own
 * lists with the picked ones' bar and a line to make one, the server's playlists, the lists you
 * follow, and your youtube music lists, the hidden ones behind a word that shows them.
 */
@Composable
private fun ListsRows(
    open: (Page) -> Unit, loved: List<Song>, here: List<HereLists.Mine>, lists: List<Server.Playlist>,
    followed: List<TubeAlbum>, tubeLists: List<TubeAlbum>, hiddenIds: Set<String>,
) {
    val keptIds = Offline.kept.collectAsState()
    val account = Server.account.collectAsState()
    val shownHidden = HiddenLists.shown.collectAsState()
    val list = pageList()
    // Picking with shift draws the range along the lists in this order.
    val order = remember(here) { here.map(::mineId) }
    LazyColumn(Modifier.fillMaxSize().feather(list), list,
        contentPadding = PaddingValues(start = SIDE, top = 14.dp, end = SIDE, bottom = 32.dp)) {
        item { viewItem(open) }
        if (loved.isNotEmpty()) item { lovedItem(loved, open) }
        if (keptIds.value.isNotEmpty()) item { keptItem(open, keptIds) }
        item { smartRowsItem(open) }
        hereLabelItem()
        pickedListsItem()
        items(here, key = ::mineId) { m ->
            ListRow(Server.Playlist(m.id, m.name, m.songs.size, true), order = order) { open(Page.List(m.id, m.name)) }
        }
        item { newListItem(open) }
        if (lists.isEmpty()) item { emptyNotice(account) }
        items(lists, key = ::playlistId) { p -> ListRow(p) { open(Page.List(p.id, p.name)) } }
        if (followed.isNotEmpty()) followingLabelItem()
        items(followed, key = ::albumKeyF) { a -> TubeRow(a, open) }
        val (hidden, shown) = tubeLists.partition { TubeAccount.listId(it) in hiddenIds }
        if (shown.isNotEmpty()) youtubeLabelItem()
        items(shown, key = ::albumUrl) { a -> TubeRow(a, open) }
        if (hidden.isNotEmpty()) item { hiddenToggleItem(hidden, shownHidden) }
        if (shownHidden.value) items(hidden, key = ::albumKeyH) { a -> TubeRow(a, open) }
    }
}

// A youtube music list as a row: its title over who made it; a tap opens it.
@Composable
private fun TubeRow(a: TubeAlbum, open: (Page) -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(remember { MutableInteractionSource() }, null,
        onClick = felt { open(Page.Tube(a)) }).padding(vertical = 8.dp)) {
        BasicText(a.title.uppercase(), style = headline(20.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
        BasicText(a.artist.lowercase(), style = pixel(12.sp, Ink.mid), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/*
 * Fills the lists grid: how the lists show, then loved, your year and what is kept here, your own
 * lists and a line to make one, the server's playlists, the lists you follow, and your youtube
 * music lists, the hidden ones behind a word that shows them.
 */
private fun listsTilesContent(
    loved: List<Song>, open: (Page) -> Unit, keptIds: Set<String>, kept: List<Song>,
    here: List<HereLists.Mine>, lists: List<Server.Playlist>, followed: List<TubeAlbum>,
    tubeLists: List<TubeAlbum>, hiddenIds: Set<String>, shownHidden: Boolean, scope: LazyGridScope,
) = with(scope) {
    listsHeader(open)
    item(key = LOVED) {
        ListTile("loved", "${loved.size} " + if (loved.size == 1) "song" else "songs",
            { open(Page.List(LOVED, "loved")) }) { LovedCover(loved) }
    }
    item(key = "year") { yearItem(open) }
    if (keptIds.isNotEmpty()) item(key = KEPT) {
        ListTile("kept on this computer", "${keptIds.size} " + if (keptIds.size == 1) "song" else "songs",
            { open(Page.List(KEPT, "kept on this computer")) }) { Mosaic(kept, "kept") }
    }
    // The tiles are called from a lambda: handed over as the item content itself, a composable
    // class is not called the way a composable lambda is.
    val mineTile = ListsTilesItemContent(here, open)
    items(here.size, ListsTilesKeyOf({ mineId(it as HereLists.Mine) }, here)) { mineTile(this, it) }
    item(key = "new", span = { GridItemSpan(maxLineSpan) }) { newListItem(open) }
    val playlistTile = ListsTilesPlaylistItem(lists) { open(Page.List(it.id, it.name)) }
    items(lists.size, ListsTilesPlaylistKey({ "p" + playlistId(it as Server.Playlist) }, lists)) { playlistTile(this, it) }
    val followedTile = ListsTilesAlbumItem(followed) { open(Page.Tube(it)) }
    items(followed.size, ListsTilesAlbumKey({ albumKeyF(it as TubeAlbum) }, followed)) { followedTile(this, it) }
    // youtube music lists: the hidden ones only while they are shown
    val (hidden, shown) = tubeLists.partition { TubeAccount.listId(it) in hiddenIds }
    items(shown, key = ::albumUrl) { a ->
        TubeAlbumTile(a, Modifier.fillMaxWidth(), isHidden = false, open = open,
            onHide = { HiddenLists.set(TubeAccount.listId(a), true) })
    }
    if (hidden.isNotEmpty()) {
        item(key = "hidden", span = { GridItemSpan(maxLineSpan) }) {
            Word(if (shownHidden) "hide them again" else "${hidden.size} hidden", pixel(12.sp, Ink.dim),
                Modifier.padding(vertical = 12.dp), 8.dp) { HiddenLists.shown.value = !shownHidden }
        }
        if (shownHidden) items(hidden, key = ::albumKeyH) { a ->
            TubeAlbumTile(a, Modifier.fillMaxWidth(), isHidden = true, open = open, onHide = {})
        }
    }
}

// The year so far as a tile: the minutes played this year, over the days gone.
@Composable
private fun yearItem(open: (Page) -> Unit) {
    // minutes is 0 until the count comes back; that reads as "starts now", not "0 minutes".
    val minutes by produceState(0L) { value = withContext(Dispatchers.IO) { Year.of(History.read()).minutes } }
    // "%,d" groups digits by the default locale, so 12345 reads "12,345 minutes so far" in
    // English.
    val much = if (minutes > 0L) "%,d minutes so far".format(minutes) else "starts now"
    ListTile("your year", much, { open(Page.Year) }) { YearArt(minutes) }
}

// One of your own lists as a tile: its mosaic, and a menu to play, shuffle, rename or delete it.
@Composable
private fun MineTile(m: HereLists.Mine, modifier: Modifier, onOpen: () -> Unit) = Box(modifier) {
    ListTile(m.name, "${m.songs.size} " + if (m.songs.size == 1) "song" else "songs", onOpen,
        listOf(listOf("play" to playMine(m), "shuffle" to shuffleMine(m)), listOf("delete list" to deleteMine(m))),
        renameMine(m), mineContent(m))
}

// A server playlist as a tile; one of yours can be renamed.
@Composable
private fun PlaylistTile(p: Server.Playlist, modifier: Modifier, open: (Page) -> Unit) = Box(modifier) {
    ListTile(p.name, "${p.count} " + if (p.count == 1) "song" else "songs", { open(Page.List(p.id, p.name)) },
        rename = if (p.mine) ({ name -> ListsTilesPlaylistMine(p, name) }) else null) { ListsTilesPlaylistContent(p) }
}

// A youtube music list as a tile; its menu hides it, or brings a hidden one back.
@Composable
private fun TubeAlbumTile(album: TubeAlbum, modifier: Modifier, isHidden: Boolean, open: (Page) -> Unit, onHide: () -> Unit) {
    WithMenu({
        listOf(listOf(
            "open" to { open(Page.Tube(album)) },
            if (isHidden) "show it again" to { HiddenLists.set(TubeAccount.listId(album), false) } else "hide it" to onHide,
        ))
    }) { TubeTile(album, modifier) { open(Page.Tube(album)) } }
}

/*
 * Shows one song list picked by id: loved songs, offline kept songs, a local "here:" list or a
 * server playlist. The songs load asynchronously and are passed, with the search text and covers,
 * to listPageLazyColumn, which fills the lazy column. While a local list is shown, files dropped
 * on the window go into it.
 */
@Composable
fun ListPage(id: String, name: String, open: (Page) -> Unit, onClose: () -> Unit) {
    val covers by ListCovers.on.collectAsState()
    val loved = lovedSongs()
    val keptNow by Offline.kept.collectAsState()
    val here by HereLists.all.collectAsState()   // a key below, so changes to the local lists reload the songs
    // Starts as null until the load finishes, and reloads whenever the id, loved songs, kept songs
    // or local lists change.
    val songs = produceState<List<Song>?>(null, id, loved, keptNow, here) {
        value = when {
            id == "~loved" -> loved
            id == "ink:kept" -> Offline.songs()
            // A "here:" id with no matching local list yields an empty list rather than null.
            id.startsWith("here:") -> HereLists.of(id)?.songs.orEmpty()
            else -> Server.playlist(id)
        }
    }
    val find = remember { mutableStateOf("") }
    val list = pageList()
    val mine = id.startsWith("here:")
    // Keyed by id, so the old page lets go of drops in onDispose before the new page takes them.
    DisposableEffect(id) { mineDisposable(mine, id, this) }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Close(onClose)
        LazyColumn(
            Modifier.fillMaxSize().feather(list),
            list,
            contentPadding = PaddingValues(start = SIDE, top = 14.dp, end = SIDE, bottom = 32.dp),
        ) {
            listPageLazyColumn(id, name, mine, songs, keptNow, onClose, find, open, covers)
        }
    }
}

/*
 * Merges library, tube and account-liked songs whose ids are loved into one Compose list, newest
 * love first.
 */
/* ============================== Loved songs list ============================== */

@Composable
fun lovedSongs(): List<Song> {
    val ids by Loved.ids.collectAsState()
    val songs by Library.songs.collectAsState()
    val tube by Loved.tube.collectAsState()
    val liked by TubeAccount.liked.collectAsState()
    // Recomputes only when one of the four collected states changes; distinctBy keeps the first
    // copy, so library songs win, and songs without a lovedAt time sort last as 0.
    return remember(ids, songs, tube, liked) {
        (songs.filter { it.id in ids } + tube.filter { it.id in ids } + liked.filter { it.id in ids })
            .distinctBy { it.id }
            .sortedByDescending { Loved.lovedAt(it) ?: 0L }
    }
}

/*
 * Resolves a listening-history entry to a library song and lays it out as a card. The song is
 * matched by id first, then by case-insensitive title and artist. When no match exists, the song
 * is null, the cover gets no song, and the replay button is left out.
 */
// Anniversary card: how many years of listening, the first song played with its cover,
// title and artist, and a button to play it again when the song is still in the library.

@Composable
private fun Anniversary(f: History.Heard) {
    val years = Eggs.anniversary(f.at)
    // Both lookups sit inside remember keyed on f, so they run once per history entry rather than
    // on every recomposition.
    val song = remember(f) { Library.song(f.id)
        ?: Library.songs.value.firstOrNull { it.title.equals(f.title, true) && it.artist.equals(f.artist, true) } }
    // English month names are used whatever the device locale, then lowercased to match the card's
    // lowercase subtitle style.
    val day = remember(f) { SimpleDateFormat("d MMMM yyyy", Locale.ENGLISH).format(Date(f.at)).lowercase() }

    Column {
        // Exactly one year takes the singular headline; any other count is spelled with the
        // number.
        Section(
            if (years == 1) "A YEAR OF INK MUSIC" else "$years YEARS OF INK MUSIC",
            "the first song you played here, $day"
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // An empty album name falls back to the song title for the cover.
            CoverOf(song, f.album.ifEmpty { f.title }, Modifier.size(96.dp), 300)
            Spacer(Modifier.width(20.dp))
            Column(Modifier.weight(1f)) {
                BasicText(f.title.uppercase(), style = headline(28.sp), overflow = TextOverflow.Ellipsis, maxLines = 2)
                BasicText(f.artist.lowercase(), style = pixel(13.sp, Ink.mid))
            }
            // Starts playback with a one-song queue holding just this track.
            if (song != null) Word("PLAY IT AGAIN", headline(18.sp), touch = 8.dp) { Player.play(listOf(song)) }
        }
    }
}

/*
 * Shows the offline state of a song list as a progress label, an "offline" toggle or a "keep
 * offline" action. The kept set and keeping map are collected from Offline as Compose state, so
 * the label redraws as they change.
 */
// Offers keeping the keepable songs offline and shows the progress while they are being kept.
@Composable
fun KeepOffline(songs: List<Song>) {
    // The filter reruns only when songs changes, and nothing is drawn when no song is keepable.
    val keepable = remember(songs) { songs.filter { Offline.keepable(it) } }
    if (keepable.isEmpty()) return

    val kept by Offline.kept.collectAsState()
    val keeping by Offline.keeping.collectAsState()
    val here = keepable.count { it.id in kept }
    val coming = keepable.filter { it.id in keeping }
    // "remove it" asks for confirmation, which resets after three seconds
    var sure by remember { mutableStateOf(false) }
    LaunchedEffect(sure) {
        if (sure) { delay(3_000); sure = false }
    }

    when {
        coming.isNotEmpty() -> {
            // Songs with no keeping entry add 0. Example: 4 keepable, 1 kept, two at 0.5 and 0.25
            // gives (0.75 + 1) / 4 ≈ 0.44.
            val fraction =
                (coming.sumOf { (keeping[it.id] ?: 0f).toDouble() }.toFloat() + here) /
                keepable.size
            Box {
                BasicText(
                    "keeping $here of ${keepable.size}",
                    style = pixel(14.sp, Ink.dim),
                )
                BasicText(
                    "keeping $here of ${keepable.size}",
                    modifier = Modifier.drawWithContent {
                        // This full-ink copy is cut to that fraction of its width over the dim
                        // copy, so the label fills from left to right.
                        clipRect(right = size.width * fraction) { this@drawWithContent.drawContent() }
                    },
                    style = pixel(14.sp),
                )
            }
        }
        // This is reached only when nothing is being kept.
        here == keepable.size -> Word(
            if (sure) "remove it" else "offline",
            style = pixel(14.sp),
            touch = 8.dp,
        ) {
            // The first tap arms the confirmation, and a second tap before the reset removes every
            // keepable song.
            if (sure) {
                Offline.remove(keepable.map { it.id })
                sure = false
            } else {
                sure = true
            }
        }
        else -> Word(
            "keep offline",
            style = pixel(14.sp, Ink.mid),
            touch = 8.dp,
        ) { Offline.keep(keepable) }
    }
}

/*
 * Draws three kinds of cover art in Compose: a lettered cover built from the title's initials, a
 * grid showing how much of the year has passed, and a wrapper that pulses its content. Lettered
 * and YearArt each fill their space with a black, bordered box and finish by calling cell().
 * Heartbeat works on its own and scales any content through a graphics layer.
 */
// Lettered art: the album's title as type instead of a cover, sized to the cell.
@Composable fun Lettered(name: String) {
    // When Hand.dots is set, DotListCover is drawn with an empty list instead, and nothing below
    // runs.
    if (Hand.dots) { DotListCover(emptyList(), name); return }
    BoxWithConstraints(Modifier.fillMaxSize().background(Ink.black).border(1.dp, Ink.line)) {
        LetteredContent(name, this)
    }
}

// Year at a glance: a bar of how much of the year has passed, over the year.
@Composable private fun YearArt(minutes: Long) {
    val now = remember { LocalDate.now() }
    // This is the fraction of the year before today: day 1 gives 0, and day 183 of 366 gives
    // 182/366, about 0.497.
    val gone = (now.dayOfYear - 1f) / now.lengthOfYear()
    BoxWithConstraints(Modifier.fillMaxSize().background(Ink.black).border(1.dp, Ink.line)) {
        YearArtContent(gone, now, this)
    }
}

// A fixed pulse around the content. Baked keyframes: two beats, then rest to the end of the cycle.
@Composable private fun Heartbeat(content: @Composable () -> Unit) {
    val transition = rememberInfiniteTransition(label = "beat")
    // The start and end values are both 1f, so all the movement comes from the keyframes.
    val scale by transition.animateFloat(1f, 1f, animationSpec = infiniteRepeatable(keyframes {
        durationMillis = 1000
        1f at 0
        1.015f at 200; 1f at 400; 1.03f at 600; 1f at 850 // the second beat is the stronger
        1f at 1000
    }), label = "beat")
    // A centred origin makes the pulse grow evenly; graphicsLayer scales only the drawing, not the
    // layout.
    Box(Modifier.graphicsLayer { scaleX = scale; scaleY = scale; transformOrigin = TransformOrigin(0.5f, 0.5f) }) { content() }
}

/*
 * Filters songs by a free-text query and draws the controls around it. ListFind shows either a tap
 * target or a text field that passes edits to onQuery. matching and matches keep songs whose
 * title, artist and album together contain every query word. Narrowed shows the resulting count.
 * The caller owns the query string, and only the open state lives here.
 */
@Composable
fun ListFind(query: String, onQuery: (String) -> Unit) {
    // Starts open when a query is already set.
    var open by remember { mutableStateOf(query.isNotEmpty()) }
    Column(Modifier.width(420.dp), Arrangement.Top, Alignment.Start) {
        if (!open) {
            Word("find in it", pixel(13.sp, Ink.mid), onClick = { open = true }, touch = 8.dp)
        } else {
            Field("find in it", query, onQuery, "a song, an artist, a record") {}
            // Sends an empty query before closing, so the list returns to all songs when the field
            // hides.
            Word("clear", pixel(12.sp, Ink.mid), onClick = {
                onQuery("")
                open = false
            }, touch = 6.dp)
        }
    }
}

/** The songs that match [query]; all of them when the query has no words. */
fun matching(songs: List<Song>, query: String): List<Song> =
    songs.filter { matches(it, query) }

fun matches(s: Song, query: String): Boolean {
    // The query folded and split into its non-empty words.
    val words = Search.fold(query).split(' ').filter { it.isNotEmpty() }
    // A query of only spaces yields no words, so every song matches.
    if (words.isEmpty()) return true
    // Matches only when every word occurs in the song's title, artist and album taken together.
    val hay = Search.fold("${s.title} ${s.artist} ${s.album}")
    // Words are plain substrings, so "bea" matches "beatles", and word order does not matter.
    return words.all { it in hay }
}

/** How many songs are shown out of how many there are; nothing when [query] is blank. */
@Composable
fun Narrowed(shown: Int, of: Int, query: String) {
    // This mirrors matches, where a blank query filters nothing, so there is no count to report.
    if (query.isBlank()) return
    BasicText(
        if (shown == 0) "none of $of" else "$shown of $of",
        modifier = Modifier.padding(top = 4.dp),
        style = pixel(12.sp, Ink.mid),
    )
}

/*
 * Builds song shelves, each a Column with a Section header over a Shelf given the song count and
 * 150.dp; the finds shelf first filters the week's songs and builds everything from that filtered
 * copy.
 */
// ── shelves ───────────────────────────────────────────────────
@Composable
private fun SongsShelf(title: String, line: String, songs: List<Song>) =
    Column {
        Section(title, line) { SongsShelfContent(songs) }
        Shelf(songs.size, 150.dp) { SongsShelfItems(songs, it) }
    }

@Composable
private fun FindsShelf(k: Finds.Kind, week: Finds.Week) {
    // Strike songs that are blocked now before showing the week.
    val shownSongs = week.songs.unblocked(::songLine)
    // Keyed on week and the filtered list, so the copy is rebuilt only when either changes; the
    // header date and the shelf count both read this copy, not the raw week.
    val fresh = remember(week, shownSongs) { week.copy(songs = shownSongs) }
    Column {
        Section(k.title.uppercase(), "${k.line}. this one ${Finds.dated(k, fresh)}") { FindsShelfContent(fresh) }
        Shelf(fresh.songs.size, 150.dp) { FindsShelfItems(fresh, it) }
    }
}

// The shelf's word beside its head: play the whole shelf.
@Composable
private fun SongsShelfContent(songs: List<Song>) = Word("play", pixel(14.sp), touch = 8.dp) { Player.play(songs) }

// The shelf's songs as covers, each the given width; a tap plays the shelf from that song.
private fun LazyListScope.SongsShelfItems(songs: List<Song>, each: Dp) {
    val cell = SongsShelfItem(songs, each, songs)
    items(songs.size, SongsShelfItemKey({ i, s -> "$i${s.id}" }, songs), SongsShelfContentType(songs)) { with(cell) { invoke(it) } }
}

@Composable
private fun FindsShelfContent(week: Finds.Week) = SongsShelfContent(week.songs)

private fun LazyListScope.FindsShelfItems(week: Finds.Week, each: Dp) = SongsShelfItems(week.songs, each)

/** New if never seen, or first seen after [at]. */
private fun isUnseenSince(at: Long, key: String) =
    Fresh.seen.first(key).let { it == null || it > at }

/*
 * Holds small accessors that read or assign one Compose State or MutableState value each, used by
 * the listen page, its tiles and the know-me and rename forms. Two functions hold real logic.
 * listenPageOpenPick resolves a pick on the caller's coroutine scope, opening a record page or
 * else playing a matching song. knowMeGo rejects blank or repeated submissions, marks the form
 * busy, clears any earlier message and hands the name to Fresh.bringIn.
 */
/**
 * When a getter like this runs during composition, reading value registers a read, so the caller
 * recomposes when the held value is replaced.
 */
private fun listenPageLambda2(heard: State<Listening>): Listening {
    return heard.value
}

private fun listenPageLambda3(seed: State<Long>): Long {
    return seed.value
}

private fun listenPageLambda4(account: State<Server.Account>): Server.Account {
    return account.value
}

private fun listenPageLambda5(weeks: State<List<Weekly.Week>>): List<Weekly.Week> {
    return weeks.value
}

private fun listenPageLambda6(lists: State<List<Server.Playlist>>): List<Server.Playlist> {
    return lists.value
}

private fun listenPageLambda17(newest: State<List<Album>>): List<Album> {
    return newest.value
}

private fun listenPageLambda20(mixesAll: State<List<Mixes.Mix>>): List<Mixes.Mix> {
    return mixesAll.value
}

private fun listenPageLambda22(tubeMixes: State<List<TubeAlbum>>): List<TubeAlbum> {
    return tubeMixes.value
}

private fun listenPageLambda23(spotifyHome: State<List<SpotifyHome.Section>>): List<SpotifyHome.Section> {
    return spotifyHome.value
}

private fun listenPageLambda24(spotifyPass: State<SpotifyCanvas.Pass>): SpotifyCanvas.Pass {
    return spotifyPass.value
}

private fun listenPageLambda27(tubeLists: State<List<TubeAlbum>>): List<TubeAlbum> {
    return tubeLists.value
}

/**
 * This accessor and listenPageLambda66 are internal rather than private, so other files in the
 * module can call them.
 */
internal fun listenPageLambda28(liked: State<List<Song>>): List<Song> {
    return liked.value
}

private fun listenPageLambda29(tubeRecords: State<List<TubeAlbum>>): List<TubeAlbum> {
    return tubeRecords.value
}

private fun listenPageLambda30(tubeArtists: State<List<TubeArtist>>): List<TubeArtist> {
    return tubeArtists.value
}

private fun listenPageLambda32(keptIds: State<Set<String>>): Set<String> {
    return keptIds.value
}

private fun listenPageLambda35(onRepeat: State<List<Song>>): List<Song> {
    return onRepeat.value
}

private fun listenPageLambda38(update: State<Update>): Update {
    return update.value
}

private fun listenPageLambda39(shut: State<Boolean>): Boolean {
    return shut.value
}

private fun listenPageLambda42(friday: State<Curation.Week>): Curation.Week {
    return friday.value
}

private fun listenPageLambda44(freshReleases: State<FreshReleases.Fresh>): FreshReleases.Fresh {
    return freshReleases.value
}

private fun listenPageLambda45(brought: State<List<Brought>>): List<Brought> {
    return brought.value
}

private fun listenPageLambda46(finds: State<Map<Finds.Kind, Finds.Week>>): Map<Finds.Kind, Finds.Week> {
    return finds.value
}

/**
 * listenPageLambda50 is the matching setter; assigning a new value notifies every reader of
 * knowMeShut.
 */
private fun listenPageLambda49(knowMeShut: MutableState<Boolean>): Boolean {
    return knowMeShut.value
}

private fun listenPageLambda50(knowMeShut: MutableState<Boolean>, z: Boolean) {
    knowMeShut.value = z
}

private fun listenPageLambda53(taste: State<Taste>): Taste {
    return taste.value
}

private fun listenPageLambda54(visit: State<Int>): Int {
    return visit.value
}

/**
 * A null result means no sinceAt time is held, and callers must handle that case.
 */
private fun listenPageLambda55(sinceAt: State<Long?>): Long? {
    return sinceAt.value
}

private fun listenPageLambda58(firstHeard: State<History.Heard>): History.Heard {
    return firstHeard.value
}

private fun listenPageLambda59(made: State<List<Discover.Mix>>): List<Discover.Mix> {
    return made.value
}

private fun listenPageLambda60(because: State<Pair<Song, List<Song>>>): Pair<Song, List<Song>> {
    return because.value
}

private fun listenPageLambda62(episodes: State<List<Song>>): List<Song> {
    return episodes.value
}

internal fun listenPageLambda66(mixtapes: State<List<Pair<Song, String>>>): List<Pair<Song, String>> {
    return mixtapes.value
}

// Opens the pick's record when it has one, otherwise plays the matching song.
private fun listenPageOpenPick(
    mixScope: CoroutineScope,
    open: (Page) -> Unit,
    p: Picks.Shown
): Job {
    // launch returns at once, so the caller is not blocked by the lookups and gets a Job it can
    // cancel.
    return mixScope.launch {
        // Picks.record is consulted only for picks flagged as records; any other pick gives null
        // straight away.
        val album: TubeAlbum? = if (p.pick.record) Picks.record(p.pick) else null
        // A null album, from a non-record pick or a failed record lookup, falls through to the
        // song search.
        if (album != null) {
            open(Page.Tube(album))
            // Returning here keeps a record pick from also starting playback.
            return@launch
        }
        // The song is matched by title and artist and played as a one-song list; if nothing
        // matches, nothing is opened or played.
        Picks.song(p.pick.title, p.pick.artist)?.let { s: Song ->
            Player.play(listOf(s))
        }
    }
}

private fun mixTileLambda1(pic: State<Song>): Song {
    return pic.value
}

private fun sinceYouWereHereLambda0_0_1(over: State<Boolean>): Boolean {
    return over.value
}

private fun knowMeWhere(where: MutableState<String>): String {
    return where.value
}

private fun knowMeSetWhere(where: MutableState<String>, s: String) {
    where.value = s
}

private fun knowMeName(name: MutableState<String>): String {
    return name.value
}

private fun knowMeSetName(name: MutableState<String>, s: String) {
    name.value = s
}

private fun knowMeBringing(bringing: MutableState<Boolean>): Boolean {
    return bringing.value
}

private fun knowMeSetBringing(bringing: MutableState<Boolean>, z: Boolean) {
    bringing.value = z
}

private fun knowMeSaid(said: MutableState<String?>): String? {
    return said.value
}

private fun knowMeSetSaid(said: MutableState<String?>, s: String?) {
    said.value = s
}

private fun knowMeGo(
    bringing: MutableState<Boolean>,
    name: MutableState<String>,
    said: MutableState<String?>,
    where: MutableState<String>
) {
    // A true bringing flag blocks a second submission; isBlank rejects both an empty name and a
    // whitespace-only one such as "  ".
    if (knowMeBringing(bringing) || knowMeName(name).isBlank()) {
        return
    }
    // where is read before any state changes. Only the exact string "listenbrainz" makes the
    // second argument true; any other value gives false.
    val v = knowMeWhere(where)
    // Setting bringing before the call closes the guard above, so a repeat tap during the request
    // returns early.
    knowMeSetBringing(bringing, true)
    // Clearing said removes a message left over from an earlier attempt.
    knowMeSetSaid(said, null)
    // Each Brought the callback receives goes to broughtBack together with the same bringing,
    // where and said holders changed here.
    Fresh.bringIn(knowMeName(name), v == "listenbrainz", { brought: Brought? ->
        broughtBack(bringing, where, said, brought)
    })
}

internal fun newFromYoursLambda0_0_0_1_1(art: State<String?>): String? {
    return art.value
}

internal fun pickedForYouLambda0(taste: State<Taste>): Taste {
    return taste.value
}

private fun listRowLambda2(renaming: MutableState<Boolean>): Boolean {
    return renaming.value
}

private fun listRowLambda3(renaming: MutableState<Boolean>, z: Boolean) {
    renaming.value = z
}

private fun listRowLambda4(picked: State<Set<String>>): Set<String> {
    return picked.value
}

/**
 * A TextFieldValue carries text, selection and composition together, so reads and writes of the
 * rename field keep the cursor with the text.
 */
private fun renameField_vHmCa5Y_lambda1(valueState: MutableState<TextFieldValue>): TextFieldValue {
    return valueState.value
}

private fun renameField_vHmCa5Y_lambda2(
    valueState: MutableState<TextFieldValue>,
    value: TextFieldValue
) {
    valueState.value = value
}

private fun renameField_vHmCa5Y_lambda5(had: MutableState<Boolean>): Boolean {
    return had.value
}

private fun renameField_vHmCa5Y_lambda6(had: MutableState<Boolean>, z: Boolean) {
    had.value = z
}

private fun renameField_vHmCa5Y_lambda8(over: MutableState<Boolean>): Boolean {
    return over.value
}

private fun renameField_vHmCa5Y_lambda9(over: MutableState<Boolean>, z: Boolean) {
    over.value = z
}

/*
 * Helpers for the listen page: the finish and cancel steps of a rename field, which share one flag
 * so that only one of them acts, a free default name for a new list, the title and artist pair
 * shown for each kind of row, and the routes that open a pick.
 */
/**
 * A trimmed name that is empty or equal to the old one counts as a cancel, so " Road " renaming
 * "Road" calls onCancel.
 */
private fun renameFieldDone(
    name: String,
    onCancel: () -> Unit,
    onDone: (String) -> Unit,
    over: MutableState<Boolean>,
    value: MutableState<TextFieldValue>,
) {
    // only the first of done or cancel takes effect
    if (over.value) return
    over.value = true
    val n = value.value.text.trim()
    if (n.isNotEmpty() && n != name) onDone(n) else onCancel()
}

/**
 * This checks and sets the same over flag as renameFieldDone, so a cancel that comes after done is
 * ignored.
 */
private fun renameFieldCancel(onCancel: () -> Unit, over: MutableState<Boolean>) {
    if (over.value) return
    over.value = true
    onCancel()
}

// the first of "new list", "new list 2", ... that no list here is named yet
internal fun listsPageFresh(hereLists: State<List<HereLists.Mine>>): String {
    // With "new list" and "new list 2" taken, this returns "new list 3"; it tries at most one more
    // name than there are lists.
    var n = 1
    while (true) {
        val name = if (n == 1) "new list" else "new list $n"
        if (hereLists.value.none { it.name == name }) return name
        n++
    }
}

private fun albumId(album: Album): String = album.id

// title and artist pairs for the listen page's rows
private fun mixLine(mix: Mixes.Mix): Pair<String, String> = "" to mix.name

private fun songLine(song: Song): Pair<String, String> = song.title to song.artist

private fun tubeAlbumLine(album: TubeAlbum): Pair<String, String> = album.title to album.artist

private fun shownLine(shown: Picks.Shown): Pair<String, String> = shown.pick.title to shown.pick.artist

private fun pickLine(pick: Curation.Pick): Pair<String, String> = pick.title to pick.artist

private fun freshLine(fresh: Discover.New): Pair<String, String> = "" to fresh.artist.name

private fun openShown(shown: Picks.Shown, mixScope: CoroutineScope, open: (Page) -> Unit) {
    listenPageOpenPick(mixScope, open, shown)
}

private fun openPlaced(placed: ForYou.Placed<Picks.Shown>, mixScope: CoroutineScope, open: (Page) -> Unit) {
    listenPageOpenPick(mixScope, open, placed.item)
}

@Composable
private fun LazyItemScope.UpdateItem(u: Update) {
    UpdateCard(u)
}

/*
 * builds the listen screen's lazy list sections, each function adding at most one item to a
 * LazyListScope. Most are gated by a shared cascading flag, while the on-repeat and playlist
 * shelves depend only on their own state. Items appear in the order the caller invokes these
 * functions. The open callback is handed down to the cards and tiles.
 */
/** offer to continue where listening left off */
private fun LazyListScope.continueCascade(cascading: Boolean, offer: Continue.Offer?) {
    // a null offer adds nothing even while cascading.
    if (cascading && offer != null)
        item { ContinueHere(offer) }
}

/** anniversary card for a past listen from history */
private fun LazyListScope.heardCascade(cascading: Boolean, f: History.Heard?) {
    if (cascading && f != null)
        item { Anniversary(f) }
}

/** dismissing the card sets knowMeShut */
private fun LazyListScope.knowMeCascade(cascading: Boolean, knowMeShut: MutableState<Boolean>) {
    // the click sets the state to true, so the next recomposition drops this card.
    if (cascading && !knowMeShut.value)
        item { KnowMe { knowMeShut.value = true } }
}

/** since you were here: what's new since sinceAt */
private fun LazyListScope.sinceCascade(cascading: Boolean, sinceLines: List<NewLine>, sinceAt: State<Long?>) {
    // the null check is what lets the next line's !! hold; empty lines also skip the card.
    if (cascading && sinceAt.value != null && sinceLines.isNotEmpty())
        item { SinceYouWereHere(sinceAt.value!!, sinceLines) }
}

private fun LazyListScope.doorsCascade(cascading: Boolean, open: (Page) -> Unit) {
    if (cascading) item { Doors(open) }
}

private fun LazyListScope.dialedInCascade(cascading: Boolean, open: (Page) -> Unit) {
    if (cascading) item { DialedInSheet(open) }
}

/** shown only with at least three songs on repeat */
private fun LazyListScope.onRepeatCascade(onRepeat: State<List<Song>>) {
    // two songs add nothing, three or more add the shelf under the fixed key "onRepeat", whether
    // or not cascading.
    if (onRepeat.value.size >= 3)
        item("onRepeat") { SongsShelf("ON REPEAT", "what you've played most this month", onRepeat.value) }
}

/** the user's uploads on youtube music */
private fun LazyListScope.uploadsCascade(cascading: Boolean, uploads: List<Song>) {
    if (cascading && uploads.isNotEmpty())
        item { SongsShelf("YOUR UPLOADS", "on youtube music", uploads) }
}

/** the user's youtube music playlists */
private fun LazyListScope.tubeListsCascade(tubeLists: List<TubeAlbum>, open: (Page) -> Unit) {
    // also not gated by cascading, keyed "tubeLists".
    if (tubeLists.isNotEmpty()) item("tubeLists") {
        Column {
            Section("YOUR PLAYLISTS", "on youtube music")
            // each tile is keyed by its playlist url, so urls must be distinct.
            Shelf(content = {
                items(tubeLists, key = { it.url }) { al ->
                    // a tap opens the playlist's page.
                    AlbumTile(al) { open(Page.Tube(al)) }
                }
            })
        }
    }
}

/*
 * Builds lazy-list sections of album and artist tiles. Each section item is a Column holding a
 * Section header and a Shelf whose content lambda receives a LazyListScope, and the matching
 * shelf-items helper adds one tile per entry to that scope. Tapping a tile calls open with the
 * album url or the artist id.
 */
/**
 * Albums are keyed by url, so two albums with the same url in one list would give a duplicate key,
 * which lazy lists reject.
 */
private fun tubeAlbumKey(it: TubeAlbum): Any = it.url

private fun recordsShelfItems(tubeRecords: List<TubeAlbum>, open: (Page) -> Unit, scope: LazyListScope) {
    scope.items(tubeRecords, key = { tubeAlbumKey(it) }) { album ->
        AlbumTile(album = album, onClick = { open(Page.Tube(album)) })
    }
}

@Composable
private fun recordsItem(tubeRecords: List<TubeAlbum>, open: (Page) -> Unit, scope: LazyItemScope) {
    Column {
        Section("YOUR RECORDS", "on youtube music")
        Shelf { recordsShelfItems(tubeRecords, open, this) }
    }
}

// The records section is only added when there is at least one record.
private fun LazyListScope.recordsSection(tubeRecords: List<TubeAlbum>, open: (Page) -> Unit) {
    if (tubeRecords.isNotEmpty()) {
        // The fixed key keeps this section's item identity stable while the records change.
        item(key = "tubeRecords") { recordsItem(tubeRecords, open, this) }
    }
}

private fun tubeFreshKey(it: TubeAlbum): Any = it.url

private fun freshShelfItems(tubeFresh: List<TubeAlbum>, open: (Page) -> Unit, scope: LazyListScope) {
    scope.items(tubeFresh, key = { tubeFreshKey(it) }) { album ->
        AlbumTile(album = album, onClick = { open(Page.Tube(album)) })
    }
}

@Composable
private fun freshItem(tubeFresh: List<TubeAlbum>, open: (Page) -> Unit) {
    Column {
        Section("NEW FROM YOUR ARTISTS", "on youtube music, this year")
        Shelf { freshShelfItems(tubeFresh, open, this) }
    }
}

// Artists without an id fall back to their name for the key.
private fun artistKey(it: TubeArtist): Any = "f" + it.id.ifEmpty { it.name }

private fun artistShelfItems(tubeArtists: List<TubeArtist>, open: (Page) -> Unit, scope: LazyListScope) {
    scope.items(tubeArtists, key = { artistKey(it) }) { artist ->
        val face = remember(artist.face) { artist.face?.let { faceSong(artist.name, it) } }
        Column(Modifier.width(150.dp).clickable(remember { MutableInteractionSource() }, null,
            onClick = felt { open(Page.Artist(artist.name, artist.id)) })) {
            CoverOf(face, artist.name, Modifier.fillMaxWidth().aspectRatio(1f), 300)
            Spacer(Modifier.height(8.dp))
            UnderCover(artist.name, "artist")
        }
    }
}

/*
 * Builds the Listen page's lazy-list entries. Block functions on LazyListScope decide whether to
 * add a keyed item, and each item composable passes its data to a shelf composable. The
 * your-artists and for-you entries appear only when their lists are non-empty, and for-you also
 * needs a non-empty taste, so an empty source adds no item. A play word starts the player, and a
 * size callback turns a measured box into a width kept in shared Dp state.
 */
// This file holds part of the Listen page's top-level functions: the lazy list blocks and items
// for the artists, picks, finds and videos shelves, plus the word-width helpers.

/**
 * The "YOUR ARTISTS" section, with its own shelf of the artists.
 */
@Composable
private fun yourArtistsItem(tubeArtists: List<TubeArtist>, open: (Page) -> Unit) {
  Column {
    Section("YOUR ARTISTS", "on youtube music")
    // Inside the Shelf lambda, this is the shelf's LazyListScope, so the artists become items of
    // the inner shelf rather than of the page list.
    Shelf { artistShelfItems(tubeArtists, open, this) }
  }
}

private fun LazyListScope.yourArtistsBlock(tubeArtists: List<TubeArtist>, open: (Page) -> Unit) {
  // An empty list adds no item, so the section
  // header never shows alone. Lazy-list keys must be unique, so "tubeArtists" must differ from
  // other keys such as "for-you".
  if (tubeArtists.isNotEmpty()) { item(key = "tubeArtists") { yourArtistsItem(tubeArtists, open) } }
}

@Composable
private fun fromYoursItem(fromYours: List<Picks.Shown>, open: (Page) -> Unit) {
  NewFromYours(fromYours, open)
}

/** The finds shelves: Monday, then Friday. */
@Composable
private fun mondayFindsItem(week: Finds.Week) { FindsShelf(Finds.Kind.MONDAY, week) }

@Composable
private fun fridayFindsItem(week: Finds.Week) { FindsShelf(Finds.Kind.FRIDAY, week) }

@Composable
private fun pickedForYouItem(pickedForYou: List<ForYou.Placed<Picks.Shown>>, open: (Page) -> Unit) {
  PickedForYou(pickedForYou, open)
}

/** Picked for you, shown only when the taste isn't empty and there are picks. */
private fun LazyListScope.forYouBlock(
  pickedForYou: List<ForYou.Placed<Picks.Shown>>,
  taste: State<Taste>,
  open: (Page) -> Unit,
) {
  // Both checks must pass: with picks but an empty taste, or a taste but no picks, the item is
  // left out.
  if (!taste.value.empty && pickedForYou.isNotEmpty()) { item(key = "for-you") { pickedForYouItem(pickedForYou, open) } }
}

@Composable
private fun newVideosItem(open: (Page) -> Unit) {
  NewVideos(open)
}

/** "play this hour" when there are records for this hour, otherwise "play these". */
@Composable
private fun playThisHourWord(hourRecords: List<Album>, play: List<Song>) {
  // hourRecords only picks the label. The tap always plays the play list, e.g. no hour records and
  // ten in play gives "play these" and plays those ten.
  val label = if (hourRecords.isNotEmpty()) "play this hour" else "play these"
  Word(label, pixel(14.sp), touch = 8.dp, onClick = { Player.play(play) })
}

private fun wordsWidth(words: MutableState<Dp>): Float = words.value.value

private fun setWordsWidth(words: MutableState<Dp>, f: Float) { words.value = f.dp }

/** Stores the measured height minus width as the words' width, when it is positive and has changed. */
internal fun wordsSizeChanged(density: Density, words: MutableState<Dp>, sz: IntSize) {
  // For example, a 300 px tall, 120 px wide box at density 2 gives 180 px, which is 90 dp. A box
  // at least as wide as it is tall gives zero or less.
  val fill = with(density) { (sz.height - sz.width).toDp() }.value
  // A non-positive fill is never stored, and an equal value is not written again.
  if (fill > 0f && fill != wordsWidth(words)) setWordsWidth(words, fill)
}

/*
 * Adds the home screen's shelves to a lazy list: an hour shelf composed inside one item, then
 * optional made-for-you, Spotify and YouTube Music shelves that each add nothing when their data
 * is empty or absent. Taps on tiles go to the caller through the shared onOpen callback.
 */
// The hour shelf: what you play at this hour, or, with no hour history yet, the songs of a
// few of your own albums.
@Composable
private fun LazyItemScope.hourShelfItem(
    hourSongs: List<Song>,
    hourRecords: List<Album>,
    now: Long,
    first: List<Album>,
    onOpen: (Page) -> Unit,
) {
    Column {
        // With no hour songs, plays every song of the given albums in album order, so albums of
        // three and two songs give five.
        val play = hourSongs.ifEmpty { first.flatMap { it.songs } }
        // A non-null Eggs greeting always wins the title; otherwise hourRecords alone picks both
        // title and subtitle, whichever list filled play.
        Section(
            Eggs.greeting() ?: if (hourRecords.isNotEmpty()) partOfDay(now) else "FROM YOUR SHELVES",
            if (hourRecords.isNotEmpty()) "what you play at this hour" else "a few of yours, a new few each day",
        ) { playThisHourWord(hourRecords, play) }
        BoxWithConstraints(Modifier.fillMaxWidth()) { listenContent(first, onOpen) }
    }
}

// Discover's made-for-you mixes, only when there are any.
private fun LazyListScope.madeForYouShelf(made: List<Discover.Mix>) {
    // The list only decides whether the item exists; MadeForYou gets none of it.
    if (made.isNotEmpty()) item { MadeForYou() }
}

// Spotify's home shelves, only while signed in.
private fun LazyListScope.spotifyHomeShelves(
    onOpen: (Page) -> Unit,
    spotifyPass: SpotifyCanvas.Pass?,
    spotifyHome: List<SpotifyHome.Section>,
) {
    // The pass only gates the shelves and is not passed on.
    if (spotifyPass != null) spotifyShelves(spotifyHome, onOpen)
}

// YouTube Music's own mixes, keyed by their url.
private fun LazyListScope.tubeMixesShelf(
    tubeMixes: List<TubeAlbum>,
    onOpen: (Page) -> Unit,
) {
    if (tubeMixes.isNotEmpty()) item {
        Column {
            Section("YOUR MIXES", "youtube music's, made for you")
            Shelf {
                // Lazy-list keys must be unique, so two mixes sharing a url would fail here.
                items(tubeMixes, key = { it.url }) { album -> AlbumTile(album) { onOpen(Page.Tube(album)) } }
            }
        }
    }
}

/*
 * Builds three lazy-list builders, each returning a LazyListScope extension that adds one item
 * holding a titled shelf of cards. The episode and mixtape builders add nothing for an empty list,
 * while the mix shelf is always added.
 */
/**
 * The lambda is labeled so that return@episode leaves only this builder and adds no item when
 * there are no episodes.
 */
private fun episodeShelf(episodes: List<Song>): LazyListScope.() -> Unit =
    episode@{
        if (episodes.isEmpty()) return@episode
        item {
            Column {
                Section("NEW EPISODES", "from the shows you follow")
                // Cards are keyed by id, or by title plus artist name when the id is blank (id "",
                // title "Ep 1", artist "Show" gives "Ep 1Show"). Keys must stay distinct within
                // the shelf.
                Shelf {
                    // The shelf shows at most the 16 newest episodes.
                    items(
                        episodes.take(16),
                        key = { if (it.id.isBlank()) it.title + it.artist else it.id },
                    ) { song ->
                        // A click replaces playback with a one-song list.
                        Poster(song = song, onClick = { Player.play(listOf(song)) }, badge = "ep")
                    }
                }
            }
        }
    }

/**
 * With no empty check, the header shows even when there are no mixes. Each mix is its artist's
 * face over its name, and a click plays it in mixScope.
 */
private fun mixShelf(mixes: List<Mixes.Mix>, mixScope: CoroutineScope): LazyListScope.() -> Unit =
    {
        item {
            Column {
                Section("YOUR ARTISTS' MIXES", "who you play most, and more like them")
                Shelf {
                    // Mix names serve as keys, so two mixes with the same name would collide.
                    val tile = MixItemContent(mixes, mixScope)
                    items(mixes.size, key = { mixes[it].name }) { tile(this, it) }
                }
            }
        }
    }

private fun mixtapeShelf(mixtapes: List<Pair<Song, String>>): LazyListScope.() -> Unit =
    {
        if (mixtapes.isNotEmpty()) item {
            Column {
                Section("YOUR MIXTAPES", "saved back at the start of your YouTube history")
                Shelf {
                    // Each entry pairs a song with its stamp, which becomes the badge. Keys are
                    // song ids, so one song saved twice would repeat a key.
                    itemsIndexed(mixtapes, key = { _, m -> m.first.id }) { _, (song, stamp) ->
                        Poster(song, badge = stamp)
                    }
                }
            }
        }
    }

// A song as a card in a shelf: its cover, its title, and the badge or who under it.
@Composable
private fun Poster(song: Song, onClick: () -> Unit = { Player.play(listOf(song)) }, badge: String? = null) {
    Column(Modifier.width(150.dp).clickable(remember { MutableInteractionSource() }, null, onClick = felt(onClick = onClick))) {
        CoverOf(song, song.album.ifEmpty { song.title }, Modifier.fillMaxWidth().aspectRatio(1f), 320)
        Spacer(Modifier.height(8.dp))
        UnderCover(song.title, badge?.lowercase() ?: song.artist)
    }
}

/*
 * each function adds one listen-page shelf to a lazy list, reading its State through an accessor
 * and taking an open callback that receives the Page to go to.
 */
// The listen page's mixtape, because-you-loved, new-to-you, newest and playlist shelves.
private fun LazyListScope.mixtapes(mixtapes: List<Pair<Song, String>>) {
    // an empty list adds no item at all, so no header sits above a blank shelf.
    if (mixtapes.isEmpty()) return
    item(key = "nts") { Column {
        Section("NTS MIXTAPES", "endless, themed, from nts")
        Shelf { mixtapeShelfItems(mixtapes, this) }
    } }
}

// the shelves — because you loved, and the server talking.
// they show nothing until they have something
private fun LazyListScope.becauseYouLoved(because: Pair<Song, List<Song>>?, open: (Page) -> Unit) {
    if (because != null) item { BecauseYouLoved(open) }
}

// each mixtape as a card; a tap plays it, with the others after it.
private fun mixtapeShelfItems(mixtapes: List<Pair<Song, String>>, scope: LazyListScope) {
    scope.itemsIndexed(mixtapes, key = { _, (s, _) -> "m" + s.id }) { _, ch ->
        Poster(ch.first, onClick = { NtsRadio.play(ch, mixtapes) }, badge = ch.second)
    }
}

private fun LazyListScope.newToYouItem(open: (Page) -> Unit) {
    item { NewToYou(open) }
}

/**
 * hands the newest albums and their header text to records, which builds the shelf.
 */
private fun LazyListScope.newest(newest: List<Album>, open: (Page) -> Unit) =
    records("new on your server", "the newest there", newest, open)

private fun LazyListScope.lists(lists: List<Server.Playlist>, open: (Page) -> Unit) {
    if (lists.isEmpty()) return
    item { Column {
        Section("YOUR LISTS", "on your server")
        // only the first eight playlists get rows, and tapping one opens its list by id and name.
        lists.take(8).forEach {
            ListRow(it, onClick = { open(Page.List(it.id, it.name)) })
        }
    } }
}

/*
 * Builds a playlist row for a Compose lists screen, and holds the handlers behind that screen for
 * focus, text edits, deleting picked lists, the menu position, and making or importing lists. Row
 * state lives in MutableState values that callers pass in, so each handler only writes that state
 * or calls HereLists, ListPicking or Server. Import and file-opening work is launched on a new IO
 * coroutine scope, so open may run off the main thread.
 */
/**
 * Draws one playlist row. The row gets drag handling when it is a Here row with an order, and a
 * click routed through listRowClick with the shared handled array and the renaming state.
 * Below that it shows either the rename field or the uppercased name, then a subtitle.
 */
@Composable
private fun listRowContent(
    handled: LongArray,
    renaming: MutableState<Boolean>,
    p: Server.Playlist,
    here: Boolean,
    order: List<String>?,
    said: String?, picked: androidx.compose.runtime.State<Set<String>>, onClick: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth()
            // Only Here rows with an order get the pointer handler.
            .then(if (here && order != null)
                Modifier.pointerInput(p.id, order) {
                    // Keyed on p.id and order, this block restarts with a fresh listRowPointerInput
                    // whenever either changes; handled is also passed to the click handler.
                    listRowPointerInput(p, order, handled)
                } else Modifier)
            .clickable(
                interactionSource = remember { MutableInteractionSource() }, indication = null,
                onClick = felt { listRowClick(handled, onClick, renaming) }
            )
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Finishing a rename goes to listRowRenamed, and cancelling only clears renaming.
        if (renaming.value) RenameField(p.name, { listRowRenamed(p, renaming, it) }) { renaming.value = false }
        else BasicText(
            p.name.uppercase(),
            // Once something is picked, the rows that are not picked fade to mid.
            style = headline(20.sp,
                if (picked.value.isNotEmpty() && p.id !in picked.value) Ink.mid else Ink.ink
            ),
            maxLines = 1, overflow = TextOverflow.Ellipsis
        )
        // When said is non-null it replaces the whole subtitle; otherwise a picked list of three
        // shared with you reads "3 songs   shared with you   picked".
        BasicText(
            said ?: ("${p.count} ${if (p.count == 1) "song" else "songs"}" +
                (if (p.mine) "" else "   shared with you") + (if (p.id in picked.value) "   picked" else "")),
            style = pixel(12.sp, Ink.mid)
        )
    }
}

// Losing focus after the field once had it ends the rename.
private fun renameFieldFocusChanged(
    f: FocusState,
    had: MutableState<Boolean>,
    name: String,
    onCancel: () -> Unit,
    onDone: (String) -> Unit,
    over: MutableState<Boolean>,
    value: MutableState<TextFieldValue>
) {
    // The had flag records that focus arrived once, so the unfocused event before the field is
    // focused does not end the rename.
    if (f.isFocused) had.value = true
    else if (had.value) renameFieldDone(name, onCancel, onDone, over, value)
}

private fun renameFieldValueChange(value: MutableState<TextFieldValue>, newValue: TextFieldValue) {
    value.value = newValue
}

// The first tap only asks for certainty; the second deletes every picked list.
private fun pickedListsDelete(lists: List<HereLists.Mine>, sure: MutableState<Boolean>) {
    if (!sure.value) {
        sure.value = true
    } else {
        // Every list passed in is deleted before the picking is cleared; sure is not reset here.
        lists.forEach { HereLists.delete(it.id) }
        ListPicking.clear()
    }
}

private fun listsPageMenuAt(menuAt: MutableState<Offset>, offset: Offset) {
    menuAt.value = offset
}

private fun listsPageNew(open: (Page) -> Unit, hereLists: State<List<HereLists.Mine>>) {
    // The list is made from listsPageFresh over the current Here lists with no files, then opened
    // by its id and name.
    val m = HereLists.make(listsPageFresh(hereLists), emptyList())
    open(Page.List(m.id, m.name))
}

private fun listsPageOpenFiles(files: List<File>, open: (Page) -> Unit) {
    // Each list file that reads is kept here; the last of them is opened on the Swing thread.
    CoroutineScope(Dispatchers.IO).launch { openLastList(files, open) }
}

private fun listsPageImportNew(files: List<File>, hereLists: State<List<HereLists.Mine>>, open: (Page) -> Unit) {
    // Unlike listsPageNew, the list is made with the files' songs inside an IO coroutine, and
    // only when they hold any; it is opened on the Swing thread.
    CoroutineScope(Dispatchers.IO).launch { openMadeList(files, hereLists, open) }
}

/*
 * Small composable rows and key helpers for a playlist listing: rows for the loved list, the list
 * kept on this computer, smart rows, a new-list entry, an empty-state notice and a hidden-lists
 * toggle. Every row takes an open callback that navigates to a Page. Click lambdas sit in remember
 * keyed on that callback, so a new lambda is built only when the callback changes.
 */
@Composable
private fun viewItem(open: (Page) -> Unit) {
    ListsView(open)
}

@Composable
private fun lovedItem(loved: List<*>, open: (Page) -> Unit) {
    // The row's count is loved.size, and a click opens Page.List with the id "~loved".
    ListRow(
        Server.Playlist("~loved", "loved", loved.size, true), null, null,
        remember(open) { { open(Page.List("~loved", "loved")) } }
    ) }

@Composable
private fun keptItem(open: (Page) -> Unit, keptIds: State<Set<String>>) {
    ListRow(
        Server.Playlist("ink:kept", "kept on this computer", keptIds.value.size, true), null, null,
        remember(open) { { open(Page.List("ink:kept", "kept on this computer")) } }
    ) }

@Composable
private fun smartRowsItem(open: (Page) -> Unit) {
    SmartRows(open)
}

private fun mineId(it: HereLists.Mine) = it.id

/**
 * The new list starts with no entries and is opened with the id and name that make returns.
 */
private fun createList(open: (Page) -> Unit, name: String) {
    val m = HereLists.make(name, emptyList())
    open(Page.List(m.id, m.name))
}

@Composable
private fun newListItem(open: (Page) -> Unit) {
    NewList(remember(open) { { name: String -> createList(open, name) } })
}

@Composable
private fun emptyNotice(account: State<Server.Account?>) {
    BasicText(
        if (account.value == null) "your server's playlists show here once you're signed in to it"
        else "no playlists on your server yet",
        style = pixel(12.sp, Ink.mid)
    ) }

private fun playlistId(it: Server.Playlist) = it.id

/**
 * The "f" and "h" prefixes keep keys distinct for the same url; for example, url "x" gives "fx"
 * here and "hx" in albumKeyH.
 */
private fun albumKeyF(it: TubeAlbum) = "f" + it.url

private fun albumUrl(it: TubeAlbum) = it.url

@Composable
private fun hiddenToggleItem(hiddenLists: List<*>, shownHidden: State<Boolean>) {
    Word(
        if (shownHidden.value) "hide them again" else "${hiddenLists.size} hidden",
        pixel(12.sp, Ink.dim),
        Modifier.padding(vertical = 12.dp), 8.dp,
        remember(shownHidden) { { HiddenLists.shown.value = !shownHidden.value } }
    )
}

private fun albumKeyH(it: TubeAlbum) = "h" + it.url

/*
 * builds the tile for one list in the grid, a black cover square over either its name or an inline
 * rename field, plus a grid item for the lists strip and the loved list's cover. the tile's
 * renaming state belongs to the caller and is also cleared here once a rename finishes or is
 * cancelled.
 */
// a list's tile: the cover square, then either its name or the rename field
@Composable
private fun ListTileContent(
  renaming: MutableState<Boolean>,
  onClick: () -> Unit,
  rename: ((String) -> Unit)?,
  name: String,
  said: String,
  art: @Composable () -> Unit,
) {
  // remembered so one interaction source survives recomposition; with indication null, taps draw
  // no ripple.
  val tapped = remember { MutableInteractionSource() }
  // taps do nothing while renaming, so working in the field never opens the list.
  Column(Modifier.clickable(interactionSource = tapped, indication = null, onClick = felt { if (!renaming.value) onClick() })) {
    // the cover, one square deep
    Box(
      Modifier.fillMaxWidth().aspectRatio(1f).background(Ink.black),
      contentAlignment = Alignment.TopStart,
    ) {
      // the art is drawn from the square's top start corner.
      art()
    }
    Spacer(Modifier.height(8.dp))
    // naming in place: done renames and closes the field, cancel just closes it
    if (renaming.value && rename != null) {
      // with no rename callback, the name stays shown even when renaming is true.
      RenameField(name, { rename(it); renaming.value = false }, 15.sp) { renaming.value = false }
    } else UnderCover(name, said)
  }
}

// the lists strip spans a whole row of the grid
private fun LazyGridScope.listsHeader(open: (Page) -> Unit) {
  // maxLineSpan takes every column, however many the grid has.
  item(span = { GridItemSpan(maxLineSpan) }) { ListsView(open) }
}

// the loved list's cover
@Composable
private fun LovedCover(loved: List<Song>) {
  // the loved songs go straight to Mosaic along with the string "loved".
  Mosaic(loved, "loved")
}

/*
 * Builds the "LISTS" shelf of tiles, each opening a Page through the open callback when clicked.
 * The fixed tiles come first: loved songs, the year's listening minutes and songs kept on this
 * computer. After them come the user's own lists, a full-width field for making a new list, server
 * playlists, followed albums and albums. Hidden lists come last, behind a toggle whose state lives
 * in HiddenLists.shown rather than in this composable.
 */
@Composable
fun ListsShelf(
    loved: List<Song>,
    mine: List<HereLists.Mine>,
    playlists: List<Server.Playlist>,
    followed: List<TubeAlbum>,
    albums: List<TubeAlbum>,
    hiddenLists: List<TubeAlbum>,
    open: (Page) -> Unit
) {
    // The ids give the count and the songs feed the mosaic, so each tile recomposes when its flow
    // changes.
    val keptIds by Offline.kept.collectAsState()
    val kept by produceState(emptyList<Song>(), keptIds) { value = Offline.songs() }
    val shownHidden by HiddenLists.shown.collectAsState()
    Label("lists")
    LazyVerticalGrid(GridCells.Adaptive(176.dp), horizontalArrangement = Arrangement.spacedBy(20.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp)) {
        item {
            // Only a count of exactly one is singular: 1 gives "1 song", while 0 and 2 give "0
            // songs" and "2 songs".
            ListTile("loved", "${loved.size} " + if (loved.size == 1) "song" else "songs",
                { open(Page.List("~loved", "loved")) }) { Mosaic(loved, "loved") }
        }
        item { yearItem(open) }
        item {
            ListTile("kept on this computer", "${keptIds.size} " + if (keptIds.size == 1) "song" else "songs",
                { open(Page.List("ink:kept", "kept on this computer")) }) { Mosaic(kept, "kept") }
        }
        items(mine, key = { h -> h.id }) { h -> MineTile(h, Modifier.fillMaxWidth()) { open(MinePage(h.id)) } }
        item(span = { GridItemSpan(maxLineSpan) }) {
            NewList { name ->
                val m = HereLists.make(name, emptyList())
                open(Page.List(m.id, m.name))
            }
        }
        items(playlists, key = { p -> p.id }) { p -> PlaylistTile(p, Modifier.fillMaxWidth(), open) }
        // Prefixes keep keys unique across the album lists, which may share urls.
        items(followed, key = { a -> "f" + a.url }) { a -> AlbumItem(a, open) }
        items(albums, key = { a -> a.url }) { a -> AlbumItem(a, open) }
        if (hiddenLists.isNotEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                // Clicking flips the shared flag, which recomposes this shelf and adds or drops
                // the hidden tiles below.
                Word(if (shownHidden) "hide them again" else "${hiddenLists.size} hidden",
                    pixel(12.sp, Ink.dim),
                    Modifier.padding(vertical = 12.dp),
                    8.dp) { HiddenLists.shown.value = !shownHidden }
            }
            if (shownHidden) items(hiddenLists, key = { a -> "h" + a.url }) { a -> AlbumItem(a, open) }
        }
    }
}

/*
 * Builds the listening page's grid of list tiles and holds small helpers for grid keys, drop
 * targeting and two-tap deletion. listsTilesGrid reads each State's current value as it emits
 * items, so sections appear in a fixed order: view header, optional loved and kept shortcuts,
 * year, own mixes, new header, server playlists, followed albums, visible YouTube lists, then
 * hidden lists behind their header.
 */
private fun LazyGridScope.listsTilesGrid(
    loved: List<Song>, kept: State<List<Song>>, keptIds: State<Set<String>>,
    lists: State<List<Server.Playlist>>, here: State<List<HereLists.Mine>>,
    tubeLists: State<List<TubeAlbum>>, followed: State<List<TubeAlbum>>,
    hiddenIds: State<Set<String>>, shownHidden: State<Boolean>, open: (Page) -> Unit
) {
    // View sits up top with its own span.
    item(key = "view", span = { GridItemSpan(maxLineSpan) }) { viewItem(open) }
    // Liked-history shortcut, shown only when something is loved.
    if (loved.isNotEmpty()) item(key = "loved") { lovedItem(loved, open) }
    // the yearly recap
    item(key = "year") { yearItem(open) }
    // Kept shortcut, shown only when something is kept.
    if (keptIds.value.isNotEmpty()) item(key = "kept") { keptItem(open, keptIds) }
    // your own mixes
    val hereLists = here.value
    // Each section's key helper adds its own prefix, so keys stay unique across sections and apart
    // from the plain string keys of single items.
    items(hereLists, key = { hereKey(it) }) { mine ->
        MineTile(mine, Modifier.fillMaxWidth(), onOpen = { open(MinePage(mine.id)) })
    }
    item(key = "new", span = { GridItemSpan(maxLineSpan) }) { newListItem(open) }
    // your server playlists
    val playlistNow = lists.value
    items(playlistNow, key = { playlistKey(it) }) { playlist ->
        PlaylistTile(playlist, Modifier.fillMaxWidth(), open)
    }
    // Albums and playlists you follow, skipping any already among the YouTube lists.
    val visibleFollowed = followed.value
        .filter { follow -> tubeLists.value.none { TubeAccount.listId(it) == TubeAccount.listId(follow) } }
    // A followed album whose listId matches any YouTube list is dropped here, so it shows once, in
    // the YouTube section; the check scans every YouTube list for each followed album.
    items(visibleFollowed, key = { followedAlbumKey(it) }) { album ->
        TubeAlbumTile(album, Modifier.fillMaxWidth(), isHidden = false,
            open = open,
            onHide = { HiddenLists.set(TubeAccount.listId(album), true) })
    }
    // YouTube lists that aren't hidden.
    val visibleTubeLists = tubeLists.value
        .filter { TubeAccount.listId(it) !in hiddenIds.value }
    items(visibleTubeLists, key = { visibleAlbumKey(it) }) { album ->
        TubeAlbumTile(album, Modifier.fillMaxWidth(), isHidden = false,
            open = open,
            onHide = { HiddenLists.set(TubeAccount.listId(album), true) })
    }
    // Hidden lists get a header and are listed only while shown.
    val hiddenTubeLists = tubeLists.value
        .filter { TubeAccount.listId(it) in hiddenIds.value }
    // The header appears whenever any list is hidden, even while shownHidden is false, and gets
    // the toggle state so it can reveal them.
    if (hiddenTubeLists.isNotEmpty()) {
        item(key = "hidden", span = { GridItemSpan(maxLineSpan) }) {
            hiddenToggleItem(hiddenTubeLists, shownHidden)
        }
    }
    // Hidden tiles get an empty onHide, since they are already hidden.
    if (shownHidden.value) {
        items(hiddenTubeLists, key = { hiddenAlbumKey(it) }) { album ->
            TubeAlbumTile(album, Modifier.fillMaxWidth(), isHidden = true,
                open = open, onHide = {})
        }
    }
}

/** A list of your own is keyed by its id, e.g. "here-x". */
private fun hereKey(mine: HereLists.Mine): Any = "here-${mine.id}"
private fun playlistKey(playlist: Server.Playlist): Any = "pl-${playlist.id}"
private fun followedAlbumKey(album: TubeAlbum): Any = "follow-${TubeAccount.listId(album)}"
private fun visibleAlbumKey(album: TubeAlbum): Any = "tube-${TubeAccount.listId(album)}"
private fun hiddenAlbumKey(album: TubeAlbum): Any = "hidden-${TubeAccount.listId(album)}"

/** Points Dropped at this list while the page is shown, if it is one of ours. */
private fun mineDisposable(mine: Boolean, id: String, scope: DisposableEffectScope): DisposableEffectResult {
    scope.apply {
        if (mine) Dropped.into = id
        // Runs when the effect leaves composition and calls leave for every id, including ones
        // that were never set because mine was false.
        return onDispose { Dropped.leave(id) }
    }
}

/** The second tap is the "sure?" — the first only arms the button. */
private fun onSureClick(id: String, onClose: () -> Unit, sure: MutableState<Boolean>) {
    // The first tap only sets sure and returns, so nothing is deleted until a second tap.
    if (!sure.value) {
        sure.value = true
        return
    }
    // The list is deleted before onClose runs, and sure is left true.
    HereLists.delete(id)
    onClose()
}

/*
 * builds the menu of things to do with one list and starts imports of picked files. Each export
 * row gets a lambda that writes its file only when tapped. The copy and delete rows show their
 * state through flags: copied belongs to the caller, sure to this menu. A file import goes from
 * onFilesPicked onto the IO dispatcher and into importFiles.
 */
// the menu under a list: the save-as rows, copying the links, and a delete row for lists kept here
@Composable
private fun ListSaveMenu(
    songs: List<Song>,
    name: String,
    id: String,
    onClose: () -> Unit,
    copied: MutableState<Boolean>,
) {
    CoversWord()

    KeepOffline(songs)

    // keyed on name and songs, these lambdas are rebuilt only when either changes, and ListOut
    // builds nothing until a row is used.
    val txt = remember(name, songs) { { ListOut.save(name, "txt", ListOut.text(songs)) } }
    val csv = remember(name, songs) { { ListOut.save(name, "csv", ListOut.csv(songs)) } }
    val html = remember(name, songs) { { ListOut.save(name, "html", ListOut.html(name, songs)) } }
    // the file name gets ", everywhere" added, so a list called "road" saves as "road,
    // everywhere".
    val htmlAll = remember(name, songs) { { ListOut.save("$name, everywhere", "html", ListOut.htmlAll(name, songs)) } }
    val ink = remember(name, songs) { { ListOut.save(name, "inkmusic", ListOut.inkmusic(name, songs)) } }
    DropWord("save as", false, listOf(
        DropRow("text", null, false, pick = txt),
        DropRow("a spreadsheet (csv)", null, false, pick = csv),
        DropRow("a page", null, false, pick = html),
        DropRow("a page with every service", null, false, pick = htmlAll),
        DropRow("an .inkmusic file", null, false, pick = ink),
    ))
    // nothing here sets copied back to false, so the label stays "links copied" until the caller
    // resets it.
    Word(if (copied.value) "links copied" else "copy links", pixel(14.sp, if (copied.value) Ink.ink else Ink.mid),
        touch = 8.dp, onClick = {
            ListOut.copy(ListOut.links(songs))
            copied.value = true
        })
    // any id without the "here:" prefix gets no delete row at all.
    if (id.startsWith("here:")) {
        // only lists kept here can be deleted; the row asks to be sure before it goes
        var sure = remember { mutableStateOf(false) }
        LaunchedEffect(sure.value) {
        }
        // sure is remembered inside this branch, so it starts false again each time the row comes
        // back into composition.
        Word(if (sure.value) "delete it" else "delete list", pixel(14.sp,
            if (sure.value) Ink.ink else Ink.dim), touch = 8.dp, onClick = {
            onSureClick(id, onClose, sure)
        })
    }
}

/**
 * suspends in whatever coroutine calls it, reads the files and adds their songs to the list.
 */
private suspend fun importFiles(id: String, files: List<File>) {
    HereLists.add(id, Dropped.songsOf(files))
}

// runs the import off the main thread
private fun onFilesPicked(id: String, files: List<File>) { CoroutineScope(Dispatchers.IO).launch { importFiles(id, files) } }

// The word that shows the list's rows with their covers, or without.
@Composable
private fun CoversWord() {
    val on by ListCovers.on.collectAsState()
    Word("covers", pixel(14.sp, if (on) Ink.ink else Ink.mid), touch = 8.dp) { ListCovers.set(!on) }
}

/*
 * Builds the header item at the top of a list page from the list's id, name, ownership and two
 * observed states: the songs and the kept-song set. The title, song summary and play, mix, step
 * and copy controls appear in order, with the controls shown only once the list has songs, and the
 * add-files row shown only for own lists.
 */
/** Header item of a list page: the title, the song summary, the play and mix controls,
 *  and for own lists the add-files row. */
@Composable
private fun LazyItemScope.listPageItem(id: String, name: String, mine: Boolean, songs: State<List<Song>?>, keptNow: Set<String>, onClose: () -> Unit) {
    // Title with a small Heartbeat beside it.
    if (id == "~loved") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BasicText(name.uppercase(), style = headline(56.sp), maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.width(18.dp))
            Heartbeat { BasicText("heart", style = pixel(7.5.sp, Ink.line)) }
        }
    } else {
        BasicText(name.uppercase(), style = headline(56.sp), maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
    Spacer(Modifier.height(8.dp))
    // Reading both State values here makes the header recompose whenever the songs load or the
    // kept set changes.
    val s = songs.value
    val set = keptNow
    // Space taken by kept songs, shown only on the kept list.
    val room = remember(set) { if (id != "ink:kept") "" else " · " + (Offline.bytes() / (1024L * 1024L)) + " mb" }
    // A null list means still loading; otherwise one song reads "1 song" and the total duration is
    // summed over all songs.
    BasicText(if (s == null) "reading" else "${s.size} ${if (s.size == 1) "song" else "songs"} · ${clock(s.sumOf { it.duration })}$room", style = pixel(12.sp, Ink.mid))
    Spacer(Modifier.height(14.dp))
    if (!s.isNullOrEmpty()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PlayShuffle(s)
            MixWord(name, s, Modifier.padding(start = 24.dp))
        }
        // Ids starting with "here:" take this branch first; any other id needs a matching server
        // playlist marked mine.
        if (id.startsWith("here:")) InStepLine("here", id, name)
        else if (Server.playlists.collectAsState().value.any { it.id == id && it.mine }) InStepLine("server", id, name)
        // The copied flag survives recomposition and is shared with listPageCopied.
        val copied = remember { mutableStateOf(false) }
        HeadWords { ListSaveMenu(s, name, id, onClose, copied) }
    }
    if (mine) Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(26.dp)) {
        // Remembered per id, so the click handler stays the same instance until the list changes.
        val onAdd = remember(id) { { chooseFiles { files -> onFilesPicked(id, files) } } }
        Word("add files", pixel(13.sp), touch = 8.dp, onClick = onAdd)
        BasicText("or drop them here", style = pixel(12.sp, Ink.mid))
    }
    MixProgress(name)
    Spacer(Modifier.height(14.dp))
}

/*
 * Builds the list page in a lazy column: a header item, a find field for long lists, and one row
 * per song matching the find text; also holds a clipped draw for offline progress and a two-tap
 * remove handler.
 */
private fun LazyListScope.listPageLazyColumn(
    id: String,
    name: String,
    mine: Boolean,
    songs: State<List<Song>?>,
    keptNow: Set<String>,
    onClose: () -> Unit,
    find: androidx.compose.runtime.MutableState<String>,
    open: (Page) -> Unit,
    covers: Boolean
) {
    item { listPageItem(id, name, mine, songs, keptNow, onClose) }
    // A null song list counts as empty, giving no song rows and no find line.
    val s = songs.value ?: emptyList()
    // Songs matching the find text, each with its index in the full list.
    val shown = s.withIndex().filter { (_, it) ->
        matches(
            it,
            find.value
        )
    }
    // The shown songs without their indices, in list order.
    val order = shown.map { it.value }
    // The find line only appears once the list has more than eight songs.
    if (s.size > 8) item(key = "find") {
        Column(Modifier.padding(bottom = 10.dp)) {
            ListFind(find.value) { find.value = it }
            Narrowed(shown.size, s.size, find.value)
        }
    }
    // Rows keep their index in the full list, so filtering never renumbers them; index 3 with id
    // "a7" gives key "3a7", so a song listed twice gets distinct keys.
    // A tap plays the shown songs from this one; with covers on, each row leads with its cover.
    itemsIndexed(
        shown,
        key = { _, (i, x) -> "$i${x.id}" }) { n, (i, it) ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (covers) { CoverOf(it, it.album.ifEmpty { it.title }, Modifier.size(40.dp), 120); Spacer(Modifier.width(14.dp)) }
            // a song of one of your lists can be taken out of it, by its place in the whole list
            SongRow(it, (it.artist + "  ·  " + it.album).lowercase(), open, order, if (mine) RemoveHereSong(id, i) else null) { Player.play(order, n) }
        }
    }
}

// Draws only the left `done` fraction of the content.
private fun androidx.compose.ui.graphics.drawscope.ContentDrawScope.drawOfflineProgress(done: Float) = clipRect(right = size.width * done) { this@drawOfflineProgress.drawContent() }

private fun onKeepOfflineClick(keepable: List<Song>, sure: MutableState<Boolean>) {
    // The first tap only arms the confirm flag; the second clears it and removes every keepable
    // song from Offline.
    if (!sure.value) sure.value = true else {
        sure.value = false; Offline.remove(keepable.map { it.id })
    }
}

// called when the lookup of a listener's name comes back
private fun broughtBack(bringing: MutableState<Boolean>, where: MutableState<String>,
    said: MutableState<String?>, b: Brought?) {
    // bringing is cleared on every reply, and only a null reply sets the message, naming the value
    // held in where
    bringing.value = false
    if (b == null) said.value = "${where.value} has no listening under that name"
}
