/*
 * Resolves radio stations into Song values from four sources: a bundled JSON list, NTS mixtapes
 * read from a file or fetched, radio-browser genre lists and radio-browser search. Every Song made
 * along the way goes into the shared known map, so later lookups by id and of() return the same
 * instance. Curated stations are parsed once and cached, and the first curated() call also loads
 * the kept mixtapes. top() and look() put curated matches ahead of radio-browser results, and
 * top() caches each genre's list in byTag.
 */
package app.ink.music

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Radio stations: the curated set, NTS mixtapes, per-genre top lists and search, with a cache of every
// station seen so far.
object Stations {

    // Every station seen so far (mixtapes, curated, top, search), by id.
    private val known = ConcurrentHashMap<String, Song>()
    /**
     * Returns null for an id no loader or remember() has stored yet.
     */
    fun known(id: String): Song? = known[id]
    /**
     * Replaces any entry with the same id, so the last Song stored for an id wins.
     */
    fun remember(s: Song) { known[s.id] = s }

    // The hand-picked stations from /ink-radio.json, each with its city, a line, its genres and a star.
    data class Curated(val song: Song, val city: String, val line: String, val genre: String, val star: Boolean)
    /**
     * Null until the first curated() call finishes; after that it holds the parsed list, which is
     * empty if parsing failed.
     */
    @Volatile private var curated: List<Curated>? = null
    fun curated(): List<Curated> {
        // Later calls return here, so the resource is read and mixtapes() runs only on the first
        // successful call.
        curated?.let { return it }
        val list = runCatching {
            // A missing resource, malformed JSON or a missing required key throws inside
            // runCatching, so the whole list becomes empty rather than partly filled.
            val arr = JSONObject(javaClass.getResourceAsStream("/ink-radio.json")!!.bufferedReader().use { it.readText() }).getJSONArray("stations")
            (0 until arr.length()).map { arr.getJSONObject(it) }.map { o ->
                val song = Song("s${o.getString("id")}", o.getString("url"), o.getString("name"),
                    o.optString("city").substringBefore(" ("), "", "s${o.getString("id")}", o.getString("name"), 0L,
                    1, 0, 0, source = "radio")
                // Curated ids are the JSON id with an "s" prefix, the same prefix top() and of()
                // put on radio-browser uuids.
                known[song.id] = song
                Curated(song, o.optString("city").substringBefore(" ("), o.optString("line"),
                    o.optString("genre"), o.optBoolean("star"))
            }
        }.getOrDefault(emptyList())
        // An empty result is cached as well, so a failed parse is not retried.
        curated = list
        // Called only for its side effect of filling known and ntsArt; its list is discarded.
        mixtapes()   // also fills known and the art map from the kept mixtapes
        return list
    }

    // NTS mixtape art by id, recorded as mixtapes are mapped to songs; a lookup may be null.
    private val ntsArt = ConcurrentHashMap<String, String>()
    /**
     * Only ids whose mixtape had non-empty art are recorded; an art value stays once set, even
     * after a later mixtape for that id has empty art.
     */
    fun mixtapeArt(id: String): String? = ntsArt[id]
    private fun songs(list: List<NtsMixtapes.Mixtape>): List<Pair<Song, String>> = list.map { m ->
        if (m.art.isNotEmpty()) ntsArt[m.id] = m.art
        // Empty art becomes null, so it compares equal to a known Song that has no art.
        val art = m.art.ifEmpty { null }
        // reuse the known Song while its art is unchanged
        val song = known[m.id]?.takeIf { it.art == art }
            ?: Song(m.id, m.stream, m.name, m.said, "", m.id, m.name, 0L, 1, 0, 0, source = "radio", art = art).also { known[m.id] = it }
        // Each Song is paired with the mixtape's said text.
        song to m.said
    }
    private val mixtapeFile get() = File(Home.dir, "nts-mixtapes.json")
    // the mixtapes kept in the file
    fun mixtapes(): List<Pair<Song, String>> = songs(NtsMixtapes.kept(mixtapeFile))

    // fetches fresh mixtapes on IO and maps them to songs
    suspend fun freshMixtapes(): List<Pair<Song, String>> = withContext(Dispatchers.IO) {
        // The IO dispatcher keeps the fetch and file work off the caller's thread.
        songs(NtsMixtapes.fresh(mixtapeFile))
    }

    // per-genre station lists filled by top(); a null found() means top() has not filled the tag yet.
    private val byTag = ConcurrentHashMap<String, List<Song>>()
    fun found(tag: String): List<Song>? = byTag[tag]

    // the genre pills, label to tag
    val genres = listOf("lofi" to "lofi", "jazz" to "jazz", "indie" to "indie", "classical" to "classical",
        "ambient" to "ambient", "electronic" to "electronic", "hip hop" to "hip hop", "soul" to "soul",
        "rock" to "rock", "folk" to "folk", "house" to "house", "reggae" to "reggae")
    // the radio-browser tags searched for a genre
    private val tags = mapOf("lofi" to listOf("lofi", "lo-fi"), "hip hop" to listOf("hip hop", "hip-hop", "hiphop"),
        "house" to listOf("house", "deep house"), "reggae" to listOf("reggae", "roots reggae"))
    // the curated genre words that count for a genre
    private val filed = mapOf("hip hop" to listOf("hip-hop"), "house" to listOf("club"),
        "electronic" to listOf("electronic", "club"), "folk" to listOf("americana"))
    // genres served from the curated stations alone when there are any
    private val ours = setOf("indie", "electronic")
    // curated stations of the genre first (starred leading), then radio-browser stations by click count
    // up to n in all; the result is cached in byTag.
    suspend fun top(tag: String, n: Int = 20): List<Song> = byTag[tag] ?: withContext(Dispatchers.IO) {
        // For example, "house" matches the curated genre word "club" and not "house" itself,
        // because only the mapped words are compared.
        val words = filed[tag] ?: listOf(tag)
        // Genre strings are split on commas and trimmed, then compared exactly and
        // case-sensitively; the stable sort puts starred stations first and keeps the file order
        // otherwise.
        val mine = curated().filter { c -> c.genre.split(",").map { it.trim() }.any { it in words } }.sortedByDescending { it.star }.map { it.song }
        if (tag in ours && mine.isNotEmpty()) {
            // These genres make no network request when at least one curated station matches.
            byTag[tag] = mine; return@withContext mine
        }
        // Each alias tag is queried separately, and all rows are merged and sorted by clickcount,
        // so rows from different aliases mix.
        val theirs = (tags[tag] ?: listOf(tag))
            .flatMap { tn ->
                val u = "https://all.api.radio-browser.info/json/stations/search?tag=${URLEncoder.encode(tn, "UTF-8")}&tagExact=true&order=clickcount&reverse=true&hidebroken=true&hls=false&limit=80"
                runCatching {
                    val c = URL(u).openConnection() as HttpURLConnection
                    c.connectTimeout = 10000; c.readTimeout = 15000
                    c.setRequestProperty("User-Agent", "ink music/0.1 (+https://ink.example; hello@ink.example)")
                    // The connection is closed even when parsing fails; any failure gives an empty
                    // list for that alias only.
                    try { JSONArray(c.inputStream.bufferedReader().use { it.readText() }) }
                    finally { c.disconnect() }
                }.getOrNull()?.let { a -> (0 until a.length()).mapNotNull { i -> a.optJSONObject(i) } } ?: emptyList()
            }.sortedByDescending { it.optInt("clickcount") }
        // a station whose name contains a curated title (four letters or more) is one of ours already
        val ourNames = curated().map { it.song.title.lowercase() }.filter { it.length >= 4 }
        val seen = HashSet<String>()
        // Names are deduplicated after lowercasing, so a station listed under two aliases is kept
        // once, at its highest-clickcount position.
        val more = theirs.asSequence()
            .filter { o ->
                val stream = o.optString("url_resolved")
                val name = o.optString("name").trim().lowercase()
                // A row must have a bitrate of at least 96, an http stream that is not HLS, at
                // most 12 non-blank tags, and a name that contains no curated title.
                o.optInt("bitrate") >= 96 && stream.startsWith("http") && o.optInt("hls") == 0 && !stream.lowercase().contains(".m3u8") && o.optString("tags").split(",").count { t -> t.isNotBlank() } <= 12 && !name.contains("somafm") && !stream.contains("somafm") && o.optString("countrycode") != "KP" && ourNames.none { nm -> name.contains(nm) }
            }
            .filter { seen.add(it.optString("name").trim().lowercase()) }
            .take(maxOf(n - mine.size, 0))
            .map { o -> Song("s${o.optString("stationuuid")}", o.optString("url_resolved"), o.optString("name").trim(), "$tag radio", "", "s${o.optString("stationuuid")}", o.optString("name").trim(), 0L, 1, 0, 0, source = "radio").also { known[it.id] = it } }.toList()
        // With n = 20 and 3 curated matches, up to 17 radio-browser stations follow; the curated
        // list itself is never cut to n.
        val out = mine + more
        // An empty result is not cached, so the next call with that tag tries again.
        if (out.isNotEmpty()) byTag[tag] = out
        out
    }

    // a radio-browser station as a Song, remembered in known
    fun of(st: RadioBrowser.Station): Song = known["s${st.id}"] ?: Song("s${st.id}", st.url, st.name, st.place.ifEmpty { "radio" }, "", "s${st.id}", st.name, 0L, 1, 0, 0, source = "radio").also { known[it.id] = it }

    // the curated station titles, lowercased
    fun ours(): List<String> = curated().map { it.song.title.lowercase() }

    // up to six curated matches for the folded query, and a radio-browser search when the query is long enough
    suspend fun look(q: String, each: Int = 12): Pair<List<Song>, RadioBrowser.Found> = withContext(Dispatchers.IO) {
        val folded = Search.fold(q)
        // A blank folded query skips curated matching entirely.
        val mine = if (folded.isEmpty()) emptyList()
            else curated().mapNotNull { c -> Search.rank(folded, *arrayOf(c.song.title, c.city, c.genre))?.let { it to c } }
                .sortedWith(compareBy({ it.first }, { !it.second.star }))
                .map { it.second.song }
        // Curated hits are sorted by the rank value, with starred before unstarred on ties; only
        // the first six are kept, and the radio-browser search receives the curated titles.
        mine.take(6) to (if (Search.enough(q)) RadioBrowser.search(q, each, ours())
            else RadioBrowser.Found(emptyList(), emptyList(), emptyList(), null))
    }

    // look() flattened to one list, curated matches first
    suspend fun search(q: String): List<Song> { val (mine, found) = look(q); return mine + found.all.map { of(it) } }
}
