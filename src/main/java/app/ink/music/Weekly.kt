/*
 * Keeps the weekly playlists. load reads a cached JSON text into raw or fetches a fresh one, and
 * weeks recombines raw with the library songs whenever either changes. Each pick becomes the
 * library song with the same Radio.key of title and artist, or else a song built from its video
 * id. All disk and network work runs on one IO scope. weeks stays empty until load is called.
 */
package app.ink.music

import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.json.JSONObject

// Weekly playlists read from weekly.json, cached on disk and matched against the library.
object Weekly {
    /**
     * load tries these sources in list order, so the earlier one wins when several answer.
     */
    internal val WEEKLY = listOf(
        "https://playlist.example/weekly.json",
        "https://raw.githubusercontent.com/example-org/example-repo/main/weekly.json",
    )

    internal data class Pick(val title: String, val artist: String, val album: String, val seconds: Int, val video: String, val art: String?)
    internal data class Raw(val week: Int, val date: String, val title: String, val note: String, val picks: List<Pick>,
                            val look: String = "", val sides: List<String> = emptyList(), val label: String = "")
    data class Week(val week: Int, val date: String, val title: String, val note: String, val songs: List<Song>,
                    val look: String = "", val sides: List<String> = emptyList(), val label: String = "") {
        // True only when look is exactly "tape"; a blank label gives the default heading.
        val tape get() = look == "tape"
        val heading get() = label.ifBlank { "ink weekly" }
    }

    /**
     * Holds the parsed weeks, newest first; setting it makes weeks recompute.
     */
    internal val raw = MutableStateFlow<List<Raw>>(emptyList())

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // The picks matched against the library, with whatever is not there resolved to a YouTube song.
    val weeks: StateFlow<List<Week>> = combine(raw, Library.songs) { weeks, library ->
        val mine = library.associateBy { Radio.key(it.title, it.artist) }
        // If two library songs share a key, associateBy keeps the last one, so that one is
        // matched.
        weeks.map { w ->
            // Picks neither in the library nor with a video are dropped, and so are weeks left empty.
            val songs = w.picks.mapNotNull { mine[Radio.key(it.title, it.artist)] ?: tube(it) }
            Week(w.week, w.date, w.title, w.note, songs, w.look, w.sides, w.label)
        }.filter { it.songs.isNotEmpty() }
    }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    // First call reads the cached file, then fetches again only if it is older than three hours.
    private var loaded = false
    /**
     * Returns at once when Local.on is set. loaded is set before the launch, so later calls never
     * fetch again, even after a failure.
     */
    fun load() {
        if (Local.on) return
        if (loaded) return
        loaded = true
        scope.launch {
            val f = File(Home.dir, "weekly.json")
            // A missing or broken cache file is ignored, and raw keeps its current value.
            runCatching { raw.value = parse(f.readText()) }
            // A file written two hours ago is 7,200,000 ms old, under 10,800,000, so no fetch
            // happens; at four hours it fetches.
            if (f.exists() && System.currentTimeMillis() - f.lastModified() < 3 * 3_600_000L) return@launch
            // firstNotNullOf throws if every source fails. onFailure logs that, and the cached
            // weeks stay in place.
            runCatching {
                // Each source in turn; the first one that parses is used.
                val json = WEEKLY.firstNotNullOf { runCatching { IndieChart.get(it).also { text -> parse(text) } }.getOrNull() }
                raw.value = parse(json)
                // Only text that has parsed is written to the cache.
                Home.write(f, json)
            }.onFailure { Log.d("weekly: $it") }
        }
    }

    /**
     * getJSONArray, getInt and getString throw on a missing key, so one bad week or song rejects
     * the whole text. Optional fields fall back to empty text or zero.
     */
    internal fun parse(text: String): List<Raw> {
        return JSONObject(text).getJSONArray("weeks").let { w ->
            (0 until w.length()).map { w.getJSONObject(it) }.map { week ->
                val s = week.getJSONArray("songs")
                Raw(week.getInt("week"), week.optString("date"), week.optString("title"), week.optString("note"),
                    (0 until s.length()).map { s.getJSONObject(it) }.map {
                        Pick(it.getString("title"), it.getString("artist"), it.optString("album"),
                             it.optInt("seconds"), it.optString("video"), it.optString("art").ifEmpty { null })
                    },
                    week.optString("look"), week.optJSONArray("sides")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList(),
                    week.optString("label"))
            }.sortedByDescending { it.week }
        }
    }

    // A pick without a video becomes nothing; otherwise a YouTube song that is also remembered.
    private fun tube(p: Pick): Song? {
        if (p.video.isEmpty()) return null
        // With video "abc", both the id and the path are "yabc". A pick of 210 seconds becomes
        // 210000 ms.
        return Song("y${p.video}", "", p.title, p.artist, p.album, "y${p.video}",
                    p.artist.substringBefore(", "), p.seconds * 1000L, 1, 0, 0, source = "youtube", art = p.art)
            .also { YouTube.remember(it) }
    }

    /**
     * A day-5 March ISO date gives "5 march". Text that will not parse gives an empty string.
     */
    fun day(date: String): String {
        return runCatching { LocalDate.parse(date).format(
            DateTimeFormatter.ofPattern("d MMMM", Locale.ENGLISH)).lowercase() }.getOrDefault("")
    }
}
