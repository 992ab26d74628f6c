/*
 * Connects the Spotify home feed and taste data to their files, refreshes both in the background,
 * and turns a feed item into either a saved local list or playback. All work runs on one IO scope.
 * The songs of an item are resolved on Spotify, matched to local songs through Import.match, and
 * handed to Player on the Swing thread. The finding flow lets only one play lookup run at a time.
 */
package app.ink.music

import java.io.File
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.withContext

/**
 * Wires [SpotifyHome] and [SpotifyTaste] to their on-disk stores and lets items from
 * them be refreshed, kept as local lists or played.
 */
object SpotifyShelves {
    /**
     * The SupervisorJob keeps one failed launch from cancelling the scope or any other launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Uri of the item whose songs are being looked up for playing; null when none is. */
    val finding = MutableStateFlow<String?>(null)

    /** Points the home feed at its cache file and the taste data at the home directory. */
    fun start() {
        SpotifyHome.keepIn(File(Home.cache, "spotify-home.json"))
        SpotifyTaste.keepIn(Home.dir)
    }

    /** Refreshes the home feed and the taste data with [pass]. */
    fun refresh(pass: SpotifyCanvas.Pass): Job = scope.launch {
        SpotifyHome.refresh(pass)
        SpotifyTaste.refresh(pass)
    }

    /**
     * Resolves the songs of [item] on Spotify, matches them to local songs and saves
     * the matches as a list named after the item. Does nothing without a pass.
     */
    fun keep(item: SpotifyHome.Item) {
        val pass = SpotifyHanded.pass.value ?: return
        scope.launch {
            // A failed lookup becomes an empty list, so nothing is saved and no error escapes.
            val said = runCatching { SpotifyHome.songs(item, pass) } .getOrDefault(emptyList())
            // Several Spotify songs can match the same local song, so matches are kept once per
            // id.
            val songs = Import.match(said).filterNotNull().distinctBy { it.id }
            if (songs.isNotEmpty()) HereLists.make(item.name, songs)
        }
    }

    /**
     * Resolves the songs of [item] and plays them. [shuffle] shuffles them, otherwise
     * the order is rotated to begin at [startAt]. [queue] appends them to the queue,
     * [next] puts them right after the current song; with neither, playback starts
     * afresh from them. Ignored without a pass or while another item is being found.
     */
    fun play(
        item: SpotifyHome.Item,
        shuffle: Boolean = false,
        next: Boolean = false,
        queue: Boolean = false,
        startAt: Int = 0,
    ) {
        val pass = SpotifyHanded.pass.value ?: return
        // finding is set before the launch, so a second call made before this lookup ends is
        // dropped.
        if (finding.value != null) return
        finding.value = item.uri
        scope.launch {
            var released = false
            try {
                val said0 = runCatching { SpotifyHome.songs(item, pass) }
                    .onFailure { Log.d("spotify home: ${item.name}: ${it.message}") }
                    .getOrDefault(emptyList())
                // With four songs [a,b,c,d] and startAt 2, this gives [c,d,a,b]. A startAt past
                // the end keeps the original order.
                val said = if (shuffle) said0.shuffled() else said0.drop(startAt) + said0.take(startAt)
                if (queue) {
                    // Appends all matched songs to the end of the queue.
                    val songs = Import.match(said).filterNotNull().distinctBy { it.id }
                    if (songs.isNotEmpty()) SwingUtilities.invokeLater { songs.forEach { Player.add(it) } }
                } else if (!next) {
                    // Matches a small first page and starts playing it, then matches the
                    // rest in pages and appends them, stopping once the queue no longer
                    // holds the first song started.
                    val p0 = said.take(2)
                    // Twenty songs give pages of 2, 8, 8 and 2, so playback starts after matching
                    // only two songs.
                    val pages = listOf(p0) + said.drop(2).chunked(8)
                    // add returns false for an id already queued by an earlier page, which drops
                    // duplicates across pages.
                    val seen = HashSet<String?>()
                    var anchor: String? = null  // the first song started
                    for (ids in pages) {
                        val songs = Import.match(ids).filterNotNull()
                            .filter { seen.add(it.id) }
                        if (songs.isEmpty()) continue
                        if (anchor == null) { anchor = songs.first().id
                            // invokeAndWait makes sure the queue holds the anchor before later
                            // pages check for it.
                            SwingUtilities.invokeAndWait { Player.play(songs) }
                            // Clearing here lets another item be played while the remaining pages
                            // are still matching.
                            finding.value = null
                            released = true
                        } else {
                            val q = Player.queue.value
                            // An empty queue does not stop the loop. A queue that no longer holds
                            // the anchor means playback was replaced.
                            if (q.isNotEmpty() && q.none { it.id == anchor }) return@launch
                            SwingUtilities.invokeLater { songs.forEach { Player.add(it) } }
                        }
                    }
                } else {
                    // Inserted in reverse so they play next in their original order.
                    val songs = Import.match(said).filterNotNull().distinctBy { it.id }
                    if (songs.isNotEmpty())
                        // For [a,b,c], each insert goes right after the current song: c first,
                        // then b, then a. They therefore play in the order a, b, c.
                        SwingUtilities.invokeLater { songs.reversed().forEach { Player.playNext(it) } }
                }
            } finally {
                // finding is only cleared if this call has not cleared it already and it still
                // names this item, so a later play's uri set after the clear above is kept.
                if (!released && finding.value == item.uri) finding.value = null
            }
        }
    }
}

/*
 * Builds the Compose screens that show Spotify home sections and play their contents through
 * YouTube Music. A LazyListScope extension adds one titled shelf of tiles per section. Each tile
 * either opens a page or hands play, shuffle, queue and keep actions to SpotifyShelves.
 * SpotifyListPage loads one item's songs off the main thread and lists them under a header. Tiles
 * and page both watch SpotifyShelves.finding and show a "finding" line for whichever item's uri it
 * currently holds.
 */
/**
 * One shelf per Spotify section; every tile on it is played from YouTube Music.
 */
fun LazyListScope.spotifyShelves(sections: List<SpotifyHome.Section>, open: (Page) -> Unit) {
    // Shelves are keyed by position, so the first section is "spotify0". Only that first section
    // gets the longer "made for you" subtitle.
    sections.forEachIndexed { si, section ->
        item(key = "spotify$si") {
            Column {
                Section(
                    section.title.uppercase(),
                    if (si == 0) "spotify's, made for you, played from youtube music" else "on spotify",
                )
                // Tiles are keyed by uri, so each uri may appear only once in a section, since
                // lazy lists reject repeated keys.
                Shelf { items(section.items, key = { it.uri }) { SpotifyTile(it, open) } }
            }
        }
    }
}

/** One Spotify thing on a shelf, with its menu. */
@Composable
private fun SpotifyTile(item: SpotifyHome.Item, open: (Page) -> Unit) {
    // Holds the uri now being looked up. Each tile compares it with its own uri.
    val finding by SpotifyShelves.finding.collectAsState()
    // face() is recomputed only when the item changes. It is null when the item has no art.
    val shelf = remember(item) { item.face() }
    // Artists open by name alone. Every other kind opens the list page with the whole item.
    val go = {
        open(if (item.kind == SpotifyHome.Kind.ARTIST) Page.Artist(item.name) else Page.SpotifyList(item))
    }
    // An artist only opens its page; everything else can also be played or kept.
    val menu = {
        if (item.kind == SpotifyHome.Kind.ARTIST) listOf(
            listOf("open" to { open(Page.Artist(item.name)) }),
        ) else listOf(
            listOf(
                "play" to { SpotifyShelves.play(item) },
                "shuffle" to { SpotifyShelves.play(item, shuffle = true) },
                "play next" to { SpotifyShelves.play(item, next = true) },
                "add to queue" to { SpotifyShelves.play(item, queue = true) },
                "keep as a list" to { SpotifyShelves.keep(item) },
                "open" to { open(Page.SpotifyList(item)) },
            ),
        )
    }
    // The menu is passed as a lambda, so its groups are only built when it is invoked.
    WithMenu(menu) {
        val source = remember { MutableInteractionSource() }
        // The indication is null, so a tap draws no ripple. The click is routed through felt.
        Column(
            Modifier
                .width(170.dp)
                .clickable(interactionSource = source, indication = null, onClick = felt { go() }),
        ) {
            // Playlists get the covered look; everything else a plain cover.
            if (item.kind == SpotifyHome.Kind.PLAYLIST && shelf != null) Covered(shelf, Modifier.fillMaxWidth().aspectRatio(1f), 400)
            else CoverOf(shelf, item.name, Modifier.fillMaxWidth().aspectRatio(1f), 400)
            Spacer(Modifier.height(8.dp))
            BasicText(
                item.name.uppercase(),
                style = headline(14.sp),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // While this item's uri is being found, the second line turns to the finding message
            // in ink. Otherwise it shows item.said in the mid tone.
            BasicText(
                if (finding == item.uri) "finding it on youtube music" else item.said,
                style = pixel(12.sp, if (finding == item.uri) Ink.ink else Ink.mid),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Wraps the item's art in a Song so the cover composables can draw it. A uri u gives the id
 * "yface:u" and "face:u". Without art the result is null.
 */
fun SpotifyHome.Item.face(): Song? =
    art?.let { Song("yface:$uri", "", name, said, name, "face:$uri", said, 0, 1, 0, 0, art = it) }

/**
 * The page for one Spotify thing: its header, what can be done with it, and its songs.
 */
@Composable
fun SpotifyListPage(item: SpotifyHome.Item, onClose: () -> Unit) {
    // Fetched off the main thread, once per uri.
    val songs by produceState<List<SpotifyLibrary.Said>?>(null, item.uri) {
        // produceState is keyed on item.uri, so the load runs again only when the uri changes.
        // songs stays null until it finishes.
        // Read with the handed pass, as playing and keeping do; without one, or when the read
        // fails, the list is empty.
        value = withContext(Dispatchers.IO) {
            SpotifyHanded.pass.value?.let { pass -> runCatching { SpotifyHome.songs(item, pass) }.getOrNull() }.orEmpty()
        }
    }
    val finding by SpotifyShelves.finding.collectAsState()
    val shelf = remember(item) { item.face() }
    // The same list state drives both feather and the LazyColumn.
    val list = pageList()
    Column(Modifier.fillMaxSize()) {
        Close(onClose)
        // Padding is SIDE on both sides, 14dp at the top and 32dp at the bottom.
        val fade = PaddingValues(SIDE, 14.dp, SIDE, 32.dp)
        LazyColumn(Modifier.fillMaxSize().feather(list), state = list, contentPadding = fade) {
                // The header.
                item {
                    Row(verticalAlignment = Alignment.Bottom) {
                        // The cover and its spacer appear only when face() gave a Song, so
                        // art-less items show the title alone.
                        if (shelf != null) {
                            val big = Modifier.size(200.dp)
                            if (item.kind == SpotifyHome.Kind.PLAYLIST) Covered(shelf, big, 600)
                            else CoverOf(shelf, item.name, big, 600)
                            Spacer(Modifier.width(24.dp))
                        }
                        BasicText(
                            item.name.uppercase(),
                            style = headline(56.sp),
                            maxLines = 3,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    // songs is copied into a local so it can be smart-cast after the null check.
                    // For said "x" and one song the line reads "x · 1 song · played from youtube
                    // music". A blank said is dropped.
                    val have = songs
                    // Until the songs are read, only say that they are being read.
                    BasicText(
                        if (have == null) "reading it from spotify"
                        else listOfNotNull(
                            item.said.takeIf(String::isNotBlank),
                            "${have.size} ${if (have.size == 1) "song" else "songs"}",
                            "played from youtube music",
                        ).joinToString(" · "),
                        style = pixel(12.sp, Ink.mid),
                    )
                    Spacer(Modifier.height(14.dp))
                    // The actions are hidden while loading (null) and when the list came back
                    // empty.
                    if (have?.isNotEmpty() == true) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                        Word("play", pixel(14.sp), Modifier, 8.dp) { SpotifyShelves.play(item) }
                        Word("shuffle", pixel(14.sp, Ink.mid), Modifier, 8.dp) { SpotifyShelves.play(item, shuffle = true) }
                        Word("keep as a list", pixel(14.sp, Ink.mid), Modifier, 8.dp) { SpotifyShelves.keep(item) }
                        // The finding message sits beside the actions, on the same row.
                        if (finding == item.uri) BasicText("finding it on youtube music", style = pixel(12.sp, Ink.ink))
                    }
                    Spacer(Modifier.height(14.dp))
                }
                // No rows are shown while songs is null. Each row receives its index.
                itemsIndexed(songs.orEmpty()) { i, said ->
                    songRow(item, said, i)
                }
        }
    }
}

// One song of the page: its title over its artist and record; a tap plays the list from it.
@Composable
private fun songRow(item: SpotifyHome.Item, said: SpotifyLibrary.Said, i: Int) {
    Column(
        Modifier.fillMaxWidth()
            .clickable(remember { MutableInteractionSource() }, null, onClick = felt { SpotifyShelves.play(item, startAt = i) })
            .padding(vertical = 8.dp),
    ) {
        BasicText(said.title.uppercase(), style = headline(17.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
        BasicText(listOf(said.artist, said.album).filter { it.isNotBlank() }.joinToString("  ·  ").lowercase(),
            style = pixel(12.sp, Ink.mid), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
