/*
 * Keeps two per-artist signals in memory, each backed by a JSON file in the directory given to
 * keepIn. Until keepIn runs, dir is null, so read does nothing and nothing is written to disk.
 * refresh builds weights from liked songs and home-feed artists through weightsOf, and of and
 * known then read that map without taking the lock. near reads and fills a thirty-day cache under
 * a lock on its map. After each fetch it rewrites the whole cache file.
 */
package app.ink.music

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * What the Spotify account says about the listener. Two signals:
 *
 *  - **Weights** - per-artist magnitudes in 0..1, drawn from liked songs and the artists on the
 *    home feed, refreshed at most once a day unless forced.
 *  - **Near** - Spotify's own "related artists" for an artist, one request, cached for a month.
 *
 * Both are kept as JSON files in the directory handed to [keepIn].
 */
object SpotifyTaste {
    @Volatile private var dir: File? = null
    @Volatile private var weights: Map<String, Double> = emptyMap()
    @Volatile private var readAt = 0L
    private val near = HashMap<String, Pair<List<String>, Long>>()
    private const val DAY = 86_400_000L

    /** Load the cached weights and artist->neighbours edges. */
    @Synchronized fun keepIn(d: File) {
        // Only the first call takes effect, so the directory cannot change later.
        if (dir != null) return
        dir = d
        read()
        runCatching {
            val o = JSONObject(File(d, "spotify-near.json").readText())
            o.keys().forEach { k ->
                val e = o.optJSONObject(k) ?: return@forEach
                val a = e.optJSONArray("names")
                // When "names" is absent the range is empty, so the lambda never runs.
                val names = (0 until (a?.length() ?: 0)).map { a!!.optString(it) }
                synchronized(near) { near[k] = names to e.optLong("at") }
            }
        }
    }

    /** Load the cached weights into memory. */
    @Synchronized fun read() {
        val d = dir ?: return
        runCatching {
            val o = JSONObject(File(d, "spotify-taste.json").readText())
            readAt = o.optLong("at")
            val w = o.optJSONObject("weights") ?: JSONObject()
            weights = w.keys().asSequence().associateWith { w.optDouble(it) }
        }
    }

    /** Drop the weights and their file. */
    @Synchronized fun forget() {
        weights = emptyMap()
        readAt = 0L
        dir?.let { File(it, "spotify-taste.json").delete() }
    }

    @Synchronized fun refresh(pass: SpotifyCanvas.Pass, now: Boolean = false): Boolean {
        val t = System.currentTimeMillis()
        // An empty map always refetches, even within the day.
        if (!now && t - readAt < DAY && weights.isNotEmpty()) return false
        // Liked songs plus the artists on the home feed; at most once a day unless forced.
        val liked = runCatching { SpotifyLibrary.songs("liked", pass, LIKED) }.getOrNull() ?: return false
        val home = SpotifyHome.sections.value.flatMap { s ->
            s.items.filter { it.kind == SpotifyHome.Kind.ARTIST }.map { it.name }
        }
        val w = weightsOf(liked.map { it.artist }, home)
        // An empty result also keeps the old weights rather than clearing them.
        if (w.isEmpty()) return false
        weights = w; readAt = t
        dir?.let { d -> runCatching {
            File(d, "spotify-taste.json").writeText(
                org.json.JSONObject().put("at", t).put("weights", org.json.JSONObject(w)).toString()
            )
        } }
        return true
    }

    /** The strongest weight among the artists credited on a row; 0 when nothing is known. */
    fun of(artist: String): Double {
        val w = weights
        if (w.isEmpty()) return 0.0
        // Every credit is looked up, e.g. "A, B & C" checks A, B and C and returns the largest
        // weight. who keys only the first credit of whatever it is given.
        return artist.split(", ", " & ").maxOfOrNull { w[who(it)] ?: 0.0 } ?: 0.0
    }

    /** False until weights are loaded. */
    val known: Boolean get() = weights.isNotEmpty()

    /** Spotify's related artists for [artist], cached for thirty days. Empty when the request
     *  fails or the response doesn't have the expected shape. */
    fun near(artist: String, pass: SpotifyCanvas.Pass): List<String> {
        val k = who(artist)
        if (k.isEmpty()) return emptyList()
        // The fetch below runs outside this lock, so two calls for one artist may both request it,
        // and the later store replaces the earlier.
        synchronized(near) { near[k]?.let { if (System.currentTimeMillis() - it.second < 30 * DAY) return it.first } }
        val names = runCatching {
            val uri = Tours.spotifyArtist(artist, pass)
            if (uri == null) emptyList()
            else nearOf(SpotifyQueries.ask("queryArtistOverview",
                JSONObject().put("uri", uri).put("locale", "").put("includePrerelease", false), pass))
        }.getOrNull() ?: return emptyList()
        synchronized(near) {
            near[k] = names to System.currentTimeMillis()
            dir?.let { d -> runCatching {
                val o = org.json.JSONObject()
                // The whole map is serialised on every store, not just the new entry.
                for ((n, v) in near) o.put(n, org.json.JSONObject().put("names", org.json.JSONArray(v.first)).put("at", v.second))
                File(d, "spotify-near.json").writeText(o.toString())
            } }
        }
        return names
    }

    /** Key for an artist: the first credited name, trimmed and folded as the search does,
     *  without a leading "the ". */
    fun who(a: String) = Search.fold(a.substringBefore(", ").substringBefore(" & ").trim())
        .removePrefix("the ")

    /** Liked songs count from 1 down to 1/2 at [LIKED] deep, each home-feed artist adds a flat
     *  three. Square roots are normalised on the strongest, so the top artist weighs 1. */
    fun weightsOf(liked: List<String>, home: List<String>): Map<String, Double> {
        val raw = HashMap<String, Double>()
        // Position i adds 1/(1+i/500): index 0 adds 1.0, index 250 about 0.667, index 500 adds
        // 0.5. Repeated artists accumulate.
        liked.forEachIndexed { i, a -> who(a).takeIf(String::isNotEmpty)?.let { raw[it] = (raw[it] ?: 0.0) + 1.0 / (1 + i / LIKED.toDouble()) } }
        // A home-feed artist adds 3, as much as three top liked songs.
        home.forEach { who(it).takeIf(String::isNotEmpty)?.let { k -> raw[k] = (raw[k] ?: 0.0) + 3.0 } }
        // sqrt narrows the gap between heavily and lightly played artists.
        val top = raw.values.maxOfOrNull { kotlin.math.sqrt(it) } ?: return emptyMap()
        return raw.mapValues { kotlin.math.sqrt(it.value) / top }
    }

    fun nearOf(root: JSONObject): List<String> {
        val items = root.optJSONObject("data")?.optJSONObject("artistUnion")
            ?.optJSONObject("relatedContent")?.optJSONObject("relatedArtists")
            ?.optJSONArray("items") ?: return emptyList()
        return (0 until items.length()).mapNotNull {
            // Entries without a profile, or with a blank name, are skipped rather than failing the
            // list.
            items.optJSONObject(it)?.optJSONObject("profile")?.optString("name")?.takeIf(String::isNotBlank)
        }
    }

    /** How many liked songs feed the weights. */
    private const val LIKED = 500
}
