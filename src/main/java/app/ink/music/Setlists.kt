/*
 * Turns an artist's MBID into a ranked list of the songs played at their latest shows. of builds
 * the request URL and sends it through ask. It reads the setlist array with parse, ranks it with
 * rank and keeps Heard.json on disk for a day. The shared key must be set before of does anything,
 * and trace, when set, receives one line per failure or result. Every network call goes through
 * ask, which waits on the shared gate until 600 ms have passed since last.
 */
package app.ink.music

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * setlist.fm client: fetches an artist's recent setlists, ranks their songs, caches the result
 * on disk for a day and spaces requests through one shared gate.
 */
object Setlists {
    const val HOME: String = "https://www.setlist.fm"
    private const val API: String = "https://api.setlist.fm/rest/1.0"
    /**
     * One day in milliseconds; of compares a cache file's age against it.
     */
    private const val DAY: Long = 86_400_000
    private val gate: Signal = Signal()
    /**
     * Time the previous request finished, read and written only inside gate.run in ask.
     */
    private var last: Long = 0L
    /**
     * While blank, of returns null without touching the cache or the network.
     */
    @Volatile var key: String = ""
    @Volatile var trace: ((String) -> Unit)? = null

    /** URL of one page of an artist's setlists. */
    fun request(mbid: String, page: Int = 1): String =
        "$API/artist/${urlEncode(mbid)}/setlists?p=$page"

    /** A parsed page: its shows and the artist's setlist.fm link. */
    data class Page(val shows: List<Show>, val credit: String)
    data class Show(val day: String, val songs: List<Sung>)
    data class Sung(val title: String, val cover: String? = null)
    /** A ranked song and in how many of the counted shows it was played. */
    data class Played(val title: String, val times: Int, val cover: String? = null)
    /** The ranked songs of an artist's latest shows. */
    data class Heard(val songs: List<Played>, val shows: Int, val latest: String, val credit: String) {
        /** Disk cache shape. */
        fun json(): JSONObject = JSONObject()
            .put("shows", shows).put("latest", latest).put("credit", credit)
            .put("songs", JSONArray(songs.map {
                // cover is written only when present, so Heard.of's optString reads a missing key
                // as empty and maps it back to null.
                JSONObject().put("title", it.title).put("times", it.times).also { o -> it.cover?.let { c -> o.put("cover", c) } }
            }))
        companion object {
            // Any missing or mistyped songs, title, times or shows field makes the whole record
            // null rather than partial; a blank credit falls back to HOME.
            fun of(o: JSONObject): Heard? = runCatching {
                val a = o.getJSONArray("songs")
                Heard((0 until a.length()).map { a.getJSONObject(it) }
                    .map { Played(it.getString("title"), it.getInt("times"), it.optString("cover").takeIf(String::isNotEmpty)) },
                    o.getInt("shows"), o.optString("latest"),
                    o.optString("credit").takeIf(String::isNotEmpty) ?: HOME)
            }.getOrNull()
        }
    }

    /** Reads the `setlist` array of a response into shows, skipping tape entries and shows without songs. */
    fun parse(text: String): Page {
        val o = JSONObject(text)
        val lists = o.optJSONArray("setlist") ?: JSONArray()
        var credit = ""
        val shows = (0 until lists.length()).mapNotNull { i ->
            val s = lists.optJSONObject(i) ?: return@mapNotNull null
            // The credit comes from the first show that has an artist URL; later shows never
            // overwrite it.
            if (credit.isEmpty()) credit = s.optJSONObject("artist")?.optString("url").orEmpty()
            // the sets sit either under `sets.set` or directly under `set`
            val sets = s.optJSONObject("sets")?.optJSONArray("set") ?: s.optJSONArray("set") ?: return@mapNotNull null
            val songs = (0 until sets.length())
                .mapNotNull { j -> sets.optJSONObject(j)?.optJSONArray("song") }
                .flatMap { a -> (0 until a.length()).mapNotNull(a::optJSONObject) }
                .filter { !it.optBoolean("tape") && it.optString("name").isNotBlank() }
                .map { Sung(it.optString("name").trim(), it.optJSONObject("cover")?.optString("name")?.takeIf(String::isNotBlank)) }
            if (songs.isEmpty()) null else Show(dayOf(s.optString("eventDate")), songs)
        }
        return Page(shows, credit.ifEmpty { HOME })
    }

    /** dd-MM-yyyy (setlist.fm) → yyyy-MM-dd so lexicographic order is chronological. */
    private fun dayOf(d: String): String {
        val p = d.split('-')
        // Day and month are left-padded to two digits; input that isn't three parts ending in a
        // four-character year is returned unchanged.
        return if (p.size == 3 && p[2].length == 4)
            "${p[2]}-${p[1].padStart(2, '0')}-${p[0].padStart(2, '0')}" else d
    }

    /** Most-played songs lead; among equals, the one played earlier in the set on average. */
    fun rank(page: Page, shows: Int = 10, most: Int = 20): Heard? {
        // Sorting the yyyy-MM-dd strings descending puts the newest shows first, so latest.first()
        // is the newest day.
        val latest = page.shows.sortedByDescending { it.day }.take(shows)
        if (latest.isEmpty()) return null
        val counts = LinkedHashMap<String, Count>()
        for (show in latest) { // a song counts once per show
            val seen = HashSet<String>()
            show.songs.forEachIndexed { i, s ->
                val k = Search.fold(s.title)
                if (k.isEmpty() || !seen.add(k)) return@forEachIndexed
                val c = counts.getOrPut(k) { Count(s.title, s.cover) }
                c.times += 1
                // Adds the song's relative place in the set, 0 for the opener and 1 for the
                // closer; in a 5-song show the third song (i = 2) adds 2/4 = 0.5, and a one-song
                // show adds 0.
                c.at += if (show.songs.size > 1) i.toDouble() / (show.songs.size - 1) else 0.0
            }
        }
        // Ties on times break by average position at/times: two songs played 4 times with at 1.2
        // and 2.0 average 0.3 and 0.5, so the first ranks higher.
        val songs = counts.values.sortedWith(compareByDescending<Count> { it.times }.thenBy { it.at / it.times })
            .take(most).map { Played(it.title, it.times, it.cover) }
        return Heard(songs, latest.size, latest.first().day, page.credit)
    }

    /**
     * Ranked songs for an artist, cached for a day. A 404 is cached as an empty file; any other
     * failure falls back to the stale cache.
     */
    fun of(dir: File, mbid: String): Heard? {
        if (key.isBlank() || mbid.isBlank()) return null
        // The file name comes from a hash of the MBID, so each artist has one fixed cache file.
        val cache = File(dir, "setlists-${sha1(mbid.encodeToByteArray()).hex()}.json")
        val cached = if (cache.exists()) runCatching { cache.readText() }.getOrNull() else null
        if (cached != null && nowMs() - cache.lastModified() < DAY)
            // A blank fresh file is a remembered 404 and gives null until it is a day old.
            return if (cached.isBlank()) null else runCatching { Heard.of(JSONObject(cached)) }.getOrNull()
        // The old record is parsed up front; it is returned when the request fails, the status
        // isn't 200 or 404, or the reply can't be read.
        val stale = cached?.takeIf(String::isNotBlank)?.let { runCatching { Heard.of(JSONObject(it)) }.getOrNull() }
        val page = runCatching { ask(request(mbid)) }
            .getOrElse { e -> trace?.invoke("$mbid: $e"); return stale }
        if (page.code == 404) {
            // An empty file records the 404; a failed write is ignored and only means the next
            // call asks again.
            runCatching { dir.mkdirs(); cache.writeText("") }
            return null
        }
        if (page.code != 200) { trace?.invoke("$mbid: ${page.code}"); return stale }
        val heard = runCatching { rank(parse(page.text)) }
            .getOrElse { e -> trace?.invoke("$mbid: unread $e"); return stale }
        trace?.invoke("$mbid: ${heard?.songs?.size ?: 0} songs from ${heard?.shows ?: 0} shows")
        // When rank finds no show with songs it returns null, the file is written empty, and it is
        // then treated like a 404 for a day.
        runCatching { dir.mkdirs(); cache.writeText(heard?.json()?.toString().orEmpty()) }
        return heard
    }

    /** Keeps at least 600 ms between calls. */
    private fun ask(url: String): Reply = gate.run {
        while (true) {
            // The loop re-checks the remaining wait after every await, so it proceeds only once
            // 600 ms have passed since last.
            val wait = last + 600 - nowMs()
            if (wait <= 0) break
            gate.await(wait)
        }
        // last is set in finally, so failed and timed-out requests also count toward the spacing.
        try {
            http(url, headers = mapOf(
                "x-api-key" to key, "Accept" to "application/json",
                "User-Agent" to "ink music/0.1 (+https://music-app.example; contact@music-app.example)"),
                connectTimeout = 8000, readTimeout = 15000)
        } finally { last = nowMs() }
    }

    /**
     * Per-song totals across the counted shows: times is the number of shows and at the summed
     * relative positions.
     */
    private class Count(val title: String, val cover: String?) { var times = 0; var at = 0.0 }
}
