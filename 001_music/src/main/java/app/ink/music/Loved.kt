/*
 * Keeps one published set of loved song ids, built from four sources: ids kept on the phone, ids
 * starred on the server, YouTube Music songs kept on the phone, and songs liked on the account.
 * start reads loved.json once. putServer and putTube then lay in the remote views, and toggle
 * sends each heart to the place that holds it. Every change rebuilds ids through publish. keep
 * writes the phone's sources and the dates back to the file in the background, and account likes
 * are never written.
 */
package app.ink.music

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

// Everything you've loved, kept in loved.json so a heart stays a heart.
//
// The mark has three places to live, and which one carries it depends on
// where the song came from. A local file keeps it on this phone. A song
// from your server is starred on the server. A song that came from YouTube
// Music is liked on your TubeAccount when one is signed in, and otherwise
// kept on this phone. All of them land in one set of ids.
object Loved {
    private val _ids = MutableStateFlow<Set<String>>(emptySet())
    val ids: StateFlow<Set<String>> = _ids

    private var local = emptySet<String>()
    private var server = emptySet<String>()

    // When each heart was made, against the song's id.
    private var dates = emptyMap<String, Long>()
    fun lovedAt(s: Song): Long? = dates[s.id]

    // YouTube Music songs hearted on this phone, kept exactly as those songs are.
    private val _tube = MutableStateFlow<List<Song>>(emptyList())
    val tube: StateFlow<List<Song>> = _tube

    internal val file = File(Home.dir, "loved.json")

    // The app-lifetime scope, not anything that gets cancelled.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun start() {
        runCatching {
            val o = JSONObject(readText(file))
            // A missing key gives an empty set. runCatching swallows a missing or broken file, and
            // any field assigned before the failure keeps its value.
            local = o.optJSONArray("ids")?.let { a -> (0 until a.length()).map { a.getString(it) }.toSet() } ?: emptySet()
            server = o.optJSONArray("server")?.let { a -> (0 until a.length()).map { a.getString(it) }.toSet() } ?: emptySet()
            _tube.value = o.optJSONArray("tube")?.let { a ->
                (0 until a.length()).map { songOf(a.getJSONObject(it)) }
            } ?: emptyList()
            // The "when" object maps each song id to the time of its heart, in milliseconds.
            dates = o.optJSONObject("when")?.let { w -> w.keys().asSequence().associateWith { w.getLong(it) } } ?: emptyMap()
        }
        // Let YouTube know every kept song.
        _tube.value.forEach { YouTube.remember(it) }
        publish()
    }

    // The server's view of your hearts, laid over what this phone knows, and
    // each heart's date with it.
    fun putServer(starred: Set<String>, at: Map<String, Long>) {
        server = starred
        // On a shared id the server's date replaces the phone's. Dates for songs the server no
        // longer stars stay in place.
        dates = dates + at
        publish()
        keep()
    }

    // Your YouTube Music hearts, as the account has them.
    fun putTube(songs: List<Song>) {
        // This replaces the previous list instead of merging with it. It lives only in memory, so
        // keep never saves it.
        liked = songs
        songs.forEach { YouTube.remember(it) }
        publish()
    }

    // The lines you've hearted on YouTube Music: the ones kept on this phone
    // merged with the account's, without duplicates.
    private var liked: List<Song> = emptyList()
    /**
     * Kept songs come first, so when an id appears twice the phone's copy wins.
     */
    fun tubeSongs(): List<Song> = (_tube.value + liked).distinctBy { it.id }

    /**
     * A union, so an id present in several sources shows up once.
     */
    @Synchronized private fun publish() { _ids.value = local + server + _tube.value.map { it.id } + liked.map { it.id } }

    // A custom station and an episode can't carry a heart.
    fun toggle(s: Song) {
        if (s.station || s.episode) return
        // This checks the published union, so a song loved through any source toggles off.
        val on = s.id !in _ids.value
        YourFrequency.loved(s, on)
        // A new heart is stamped with the current time, and removing the heart removes its date.
        dates = if (on) dates + (s.id to System.currentTimeMillis()) else dates - s.id
        if (s.server) {
            server = if (on) server + s.id else server - s.id
            scope.launch { Server.star(s.id, on) }
        } else if (s.tube && TubeAccount.who.value != null) {
            // Signed in: the heart lives on your YouTube Music account, and this
            // phone drops its own copy.
            TubeAccount.like(s, on)
            // New likes go to the front of the in-memory list.
            liked = if (on) listOf(s) + liked else liked.filter { it.id != s.id }
            // Dropping the phone's copy means the next keep leaves this song out of the file.
            _tube.value = _tube.value.filter { it.id != s.id }
        } else if (s.tube) {
            // Signed out: the heart stays on this phone, like a local file.
            _tube.value = if (on) _tube.value + s else _tube.value.filter { it.id != s.id }
        } else {
            local = if (on) local + s.id else local - s.id
        }
        publish()
        keep()
        // Runs only when a heart is removed.
        if (!on) KeepLoved.unloved(s.id)
        scope.launch { LastFm.love(Home.dir, s.artist, s.title, on) }
        SyncHub.loved(s, on)
    }

    private fun keep() {
        val o = JSONObject().put("ids", JSONArray(local.toList()))
            .put("server", JSONArray(server.toList()))
        val tube = JSONArray()
        _tube.value.forEach { tube.put(json(it)) }
        val text = o.put("tube", tube).put("when", JSONObject(dates)).toString()
        // The text is built before the launch, so the write saves the state at the time of this
        // call. A failed write is ignored.
        scope.launch { runCatching { Home.write(file, text) } }
    }
}
