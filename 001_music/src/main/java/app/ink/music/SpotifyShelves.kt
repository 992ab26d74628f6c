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
                // finding is only cleared if it still names this item, so a later play's uri set
                // after the clear above is kept.
                if (finding.value == item.uri) finding.value = null
            }
        }
    }
}
