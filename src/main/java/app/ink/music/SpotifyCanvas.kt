/*
 * Finds a track's canvas loop with two web queries, a track search and then a canvas lookup by
 * track URI, and remembers each answer in a map keyed by the folded "artist / title" string.
 * keepIn must run first: it fixes the store file once, points SpotifyQueries at a sibling file and
 * loads earlier answers. known reads only the map, while find runs the queries outside the lock,
 * records the result, found or not, and rewrites the whole store under the lock on kept.
 */
package app.ink.music

import java.io.File

import org.json.JSONObject

/**
 * Looks up a track's Spotify canvas loop through the web player's query
 * endpoint, and keeps the answers on disk so each track is asked once.
 */
object SpotifyCanvas {

    /** A bearer and a client token Spotify answers a web query with. */
    data class Pass(val bearer: String, val client: String?, val agent: String,
               val at: Long) {
        /** True while the pass is younger than fifty minutes. */
        val fresh get() = System.currentTimeMillis() - at < 50 * 60_000L

        /**
         * A missing client token is written as an empty string, which of reads back as null.
         */
        fun json(): String = JSONObject()
            .put("bearer", bearer).put("client", client ?: "")
            .put("agent", agent).put("at", at)
            .toString()

        companion object {
            // Null for unparsable text, a missing field or an empty bearer; the return inside the
            // block leaves of itself.
            fun of(text: String): Pass? = runCatching {
                val o = JSONObject(text)
                val bearer = o.getString("bearer")
                if (bearer.isEmpty()) return null
                val client = o.optString("client").takeIf { it.isNotEmpty() }
                Pass(bearer, client, o.getString("agent"), o.getLong("at"))
            }.getOrNull()
        }
    }

    /** Thrown when Spotify answers a query with 401. */
    class Refused : Exception("http 401")

    private const val QUERY = "https://api-partner.spotify.com/pathfinder/v2/query"

    // A success settles an address for good and a failure settles it
    // for a week.
    private val kept = HashMap<String, Pair<String?, Long>>()

    /**
     * Set only by the first keepIn; while it is null, find still updates the map but writes
     * nothing.
     */
    @Volatile private var file: File? = null

    /** Where the answers live; call it before the first lookup. */
    fun keepIn(f: File) {
        synchronized(kept) {
            if (file != null) return
            file = f
            SpotifyQueries.keepIn(File(f.parentFile, "spotify-queries.json"))
            runCatching {
                val o = JSONObject(readText(f))
                val keys = o.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    val e = o.getJSONObject(k)
                    // An empty url marks a failed lookup and loads as null, matching how find
                    // writes it.
                    kept[k] = e.optString("url").ifEmpty { null } to e.optLong("at")
                }
            }
        }
    }

    /** A settled answer. The bool says there is one; the url says it
     *  is a loop. Missing is asked again; a failure older than a week
     *  is asked again too, so a track that never had one gets rechecked. */
    fun known(title: String, artist: String): Pair<Boolean, String?> =
        synchronized(kept) {
            val e = kept[Search.fold("$artist / $title")] ?: return@synchronized false to null
            // A failure stamped eight days ago reads as unknown; one stamped six days ago still
            // reads as settled with no loop.
            if (e.first == null && System.currentTimeMillis() - e.second >= WEEK)
                return@synchronized false to null
            true to e.first
        }

    /** Looks up one track's loop and keeps the answer.
     *  Null when nothing was found, which is kept too. */
    fun find(title: String, artist: String, pass: Pass): String? {
        val uri = track(title, artist, pass)
        // A track with no acceptable match skips the canvas query and is kept as a failure.
        val url = uri?.let { canvasOf(it, pass) }
        synchronized(kept) {
            kept[Search.fold("$artist / $title")] = url to System.currentTimeMillis()
            runCatching {
                val o = JSONObject()
                // Rewrites every entry on each find; a failed write is swallowed and the map keeps
                // the new answer.
                for ((k, v) in kept) o.put(k, JSONObject()
                    .put("url", v.first ?: "").put("at", v.second))
                file?.let { f -> writeText(f, o.toString()) }
            }
        }
        return url
    }

    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60,000 = 604,800,000.
     */
    private const val WEEK = 7L * 24 * 60 * 60_000

    private fun track(title: String, artist: String, pass: Pass): String? {
        val data = searchTracks("$title $artist", pass)
        val items = data.optJSONObject("data")?.optJSONObject("searchV2")
            ?.optJSONObject("tracksV2")?.optJSONArray("items") ?: return null
        val by = Search.fold(artist)
        // Cuts at the first " (" and then " - ", so "Song (Live) - Edit" compares as "Song";
        // result names are cut the same way.
        val named = Search.fold(title.substringBefore(" (").substringBefore(" - "))
        for (i in 0 until items.length()) {
            val d = items.optJSONObject(i)?.optJSONObject("item")
                ?.optJSONObject("data") ?: continue
            val name = Search.fold(d.optString("name").substringBefore(" (")
                .substringBefore(" - "))
            val artists = d.optJSONObject("artists")?.optJSONArray("items") ?: continue
            val credited = (0 until artists.length()).any { j ->
                val n = Search.fold(
                    artists.optJSONObject(j)?.optJSONObject("profile")
                        ?.optString("name") ?: "")
                // An artist matches exactly or as a space-bounded prefix either way, so "a"
                // matches "a b" but not "ab".
                n == by || by.startsWith("$n ") || n.startsWith("$by ")
            }
            // Titles match when equal or when one begins with the other; the first credited match
            // decides, and a non-track URI there ends the search with null.
            if (credited && (name == named || name.startsWith(named)
                        || named.startsWith(name))) {
                val uri = d.optString("uri")
                return if (uri.startsWith("spotify:track:")) uri else null
            }
        }
        return null
    }

    /** One track search. */
    fun searchTracks(term: String, pass: Pass, limit: Int = 10): JSONObject = SpotifyQueries.ask(
        "searchTracks",
        JSONObject().put("searchTerm", term).put("offset", 0).put("limit", limit)
            .put("numberOfTopResults", 5).put("includeAudiobooks", false)
            .put("includePreReleases", false),
        pass)

    private fun canvasOf(uri: String, pass: Pass): String? {
        val data = SpotifyQueries.ask("canvas",
            JSONObject().put("trackUri", uri), pass)
        val canvas = data.optJSONObject("data")?.optJSONObject("trackUnion")
            ?.optJSONObject("canvas") ?: return null
        val url = canvas.optString("url")
        // Accepts only https links whose .mp4 ends the url or is followed by ? or #, in any case,
        // so "x.MP4?sig=1" passes and "x.mp4v" does not.
        return url.takeIf {
            it.startsWith("https://") &&
                Regex("""\.mp4(?:[?#]|$)""", RegexOption.IGNORE_CASE).containsMatchIn(it)
        }
    }

    /** One persisted query. A failure can come back in the status or,
     *  with a good status, in the body's errors. */
    fun ask(operation: String, hash: String, vars: JSONObject, pass: Pass): JSONObject {
        // Sends only the hash and variables as a persisted query; an absent client token leaves
        // out its header.
        val body = JSONObject()
            .put("variables", vars)
            .put("operationName", operation)
            .put("extensions", JSONObject().put("persistedQuery",
                JSONObject().put("version", 1).put("sha256Hash", hash)))
        val h = mutableMapOf(
            "Authorization" to "Bearer ${pass.bearer}",
            "Content-Type" to "application/json;charset=UTF-8",
            "Accept" to "application/json",
            "app-platform" to "WebPlayer",
            "Origin" to "https://open.spotify.com",
            "Referer" to "https://open.spotify.com/",
            "User-Agent" to pass.agent)
        pass.client?.let { h["client-token"] = it }
        val r = http(QUERY, "POST", h, body.toString().encodeToByteArray(),
            10_000, 20_000)
        // A 401 gets its own type so callers can tell a refused pass from other failures, which
        // throw IllegalStateException.
        if (r.code == 401) throw Refused()
        if (r.code >= 400) error("$operation: http ${r.code}")
        val root = JSONObject(r.text)
        // Only the first error's message is checked; errors with a blank message let the body
        // through.
        val denied = root.optJSONArray("errors")?.optJSONObject(0)?.optString("message")
        if (!denied.isNullOrBlank()) error("$operation: $denied")
        return root
    }
}
