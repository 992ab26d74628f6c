/*
 * keeps two weekly song lists, one per kind, in a state flow that others observe. start loads each
 * kind's cached file once, then watches handed-over passes and calls refresh for every fresh one.
 * refresh, behind a mutex, finds which kinds are due, fetches the playlists once, picks each
 * kind's list, matches its songs to local songs, and publishes and writes the result. a week is
 * due when it was fetched before midnight of the latest matching weekday.
 */
package app.ink.music

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

// two weekly lists, each cached to its own file and refreshed once its day has come round again.
object Finds {

    enum class Kind(val title: String, val line: String, val day: Int, val file: String, val names: List<String>, val prefix: String) {
        MONDAY("monday finds", "new to you, every monday",
            Calendar.MONDAY, "finds-monday.json", listOf("discover weekly"), "37i9dQZEVXc"),
        FRIDAY("friday drops", "new from your artists, every friday",
            Calendar.FRIDAY, "finds-friday.json", listOf("release radar"), "37i9dQZEVXb"),
    }

    data class Week(val at: Long, val songs: List<Song>)

    private val _weeks = MutableStateFlow<Map<Kind, Week>>(emptyMap())
    val weeks: StateFlow<Map<Kind, Week>> = _weeks
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val gate = Mutex()
    @Volatile
    private var started = false

    fun start() {
        if (started) return
        started = true
        scope.launch {
            // cached weeks are published before passes are watched; a missing or unreadable file
            // leaves that kind out of the map.
            _weeks.value = Kind.entries.mapNotNull { k -> load(k)?.let { k to it } }.toMap()
            SpotifyHanded.pass.collect { p -> if (p?.fresh == true) refresh(p) }
        }
    }

    // midnight of the latest k.day at or before now
    private fun since(k: Kind, now: Long = System.currentTimeMillis()) =
        Calendar.getInstance().apply { timeInMillis = now; set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
            .apply { while (get(Calendar.DAY_OF_WEEK) != k.day) add(Calendar.DAY_OF_YEAR, -1) }.timeInMillis

    private suspend fun refresh(pass: SpotifyCanvas.Pass) = gate.withLock {
        // a kind absent from the map counts as fetched at 0, so it is always due.
        val due = Kind.entries.filter { (_weeks.value[it]?.at ?: 0L) < since(it) }
        if (due.isEmpty()) return@withLock
        // if the playlist fetch fails, no kind is updated; they stay due and the next fresh pass
        // tries again.
        val lists = runCatching { SpotifyLibrary.playlists(pass) }.onFailure { Log.d("finds: $it") }.getOrNull() ?: return@withLock
        for (kind in due) {
            // the id prefix wins; a case-insensitive name match is only the fallback, and with
            // neither the kind is skipped.
            val theirs = lists.firstOrNull { it.id.startsWith(kind.prefix) }
                ?: lists.firstOrNull { l -> kind.names.any { l.name.equals(it, true) } } ?: continue
            val said = runCatching { SpotifyLibrary.songs(theirs.id, pass) }.onFailure { Log.d("finds: $it") }.getOrNull() ?: continue
            // songs with no local match are dropped, and duplicates are removed by id.
            val songs = Import.match(said).filterNotNull().distinctBy { it.id }
            Log.d("${kind.title}: ${said.size} songs, ${songs.size} found here")
            // an empty match keeps the old week, which stays due.
            if (songs.isEmpty()) continue
            val week = Week(System.currentTimeMillis(), songs)
            _weeks.value = _weeks.value + (kind to week)
            // a failed write is ignored, so the new week lives only in memory until a later write
            // succeeds.
            runCatching { File(Home.dir, kind.file).writeText(JSONObject().put("at", week.at).put("songs", JSONArray(songs.map { it.json() })).toString()) }
        }
    }

    /**
     * returns null when the file is missing or malformed.
     */
    private fun load(k: Kind) = runCatching {
        val o = JSONObject(File(Home.dir, k.file).readText())
        val a = o.getJSONArray("songs")
        Week(o.getLong("at"), (0 until a.length()).map { songOf(a.getJSONObject(it)) })
    }.getOrNull()

    // "apr 27": the monday or friday that began the week the songs were fetched in
    fun dated(k: Kind, w: Week) = SimpleDateFormat("MMM d", Locale.US).format(Date(since(k, w.at))).lowercase(Locale.ROOT)
}
