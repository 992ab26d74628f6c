/*
 * Resolves persisted-query hashes by operation name and posts queries through SpotifyCanvas,
 * retrying once when the server reports a stale hash. Lookups prefer `found`, which is loaded from
 * a file by keepIn and refreshed by scraping the web player's scripts, and fall back to `written`.
 * The refreshed map is saved only if keepIn has already set the file. Refreshes share one throttle
 * across all operations, so a single scrape serves every stale call made within ten minutes of it.
 */
package app.ink.music

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

object SpotifyQueries {

    // Last observed values, kept as a last resort. A stale value fails with
    // PersistedQuery, and the lookup in `found` takes over.
    private val written = mapOf(
        "libraryV3" to "973e511ca44261fda7eebac8b653155e7caee3675abb4fb110cc1b8c78b091c3",
        "fetchPlaylist" to "346811f856fb0b7e4f6c59f8ebea78dd081c6e2fb01b77c954b26259d5fc6763",
        "fetchLibraryTracks" to "087278b20b743578a6262c2b0b4bcd20d879c503cc359a2285baf083ef944240",
        "canvas" to "575138ab27cd5c1b3e54da54d0a7cc8d85485402de26340c2145f0f6bb5e7a9f",
        "searchTracks" to "bc1ca2fcd0ba1013a0fc88e6cc4f190af501851e3dafd3e1ef85840297694428",
        "queryArtistOverview" to "eafb1620d783ece118e72fbfede2b0064483e029d3c1aafafa1c2de0e25a89e7",
        "home" to "23e37f2e58d82d567f27080101d36609009d8c3676457b1086cb0acc55b72a5d",
        "queryWhatsNewFeed" to "3b53dede3c6054e8b7c962dd280eb6761c5d1c82b06b039f4110d76a62b4966b",
        "getAlbum" to "b9bfabef66ed756e5e13f68a942deb60bd4125ec1f1be8cc42769dc0259b4b10",
    )

    /**
     * Concurrent because hash reads it without the lock, while keepIn and fresh write to it under
     * the object lock.
     */
    private val found = ConcurrentHashMap<String, String>()
    @Volatile private var file: File? = null
    @Volatile private var readAt = 0L

    @Synchronized
    fun keepIn(f: File) {
        // Only the first file is kept, and later calls return without reloading.
        if (file != null) return
        file = f
        // A missing or malformed file is swallowed, which leaves found as it was.
        runCatching {
            val o = JSONObject(f.readText())
            val it = o.keys()
            while (it.hasNext()) {
                val k = it.next()
                val v = o.optString(k)
                // Values that are not 64 lowercase hex characters are dropped.
                if (isHash(v)) found[k] = v
            }
        }
    }

    /**
     * Learned hashes win over written ones, and the result is null only when neither map knows the
     * operation.
     */
    fun hash(operation: String): String? = found[operation] ?: written[operation]

    /** Posts one persisted query, looking the hash up itself, and on a hash that
     *  has gone stale asks the web player for it again and tries once more. */
    fun ask(operation: String, vars: JSONObject, pass: SpotifyCanvas.Pass): JSONObject {
        val h = hash(operation) ?: fresh(operation, pass)
            ?: throw IllegalStateException("$operation: no hash")
        val first = runCatching { SpotifyCanvas.ask(operation, h, vars, pass) }
        val e = first.exceptionOrNull() ?: return first.getOrThrow()
        // Only errors whose message contains PersistedQuery lead to a retry, and any other failure
        // propagates unchanged.
        if (!stale(e)) throw e
        val again = fresh(operation, pass)
        // If the scrape finds nothing or returns the same hash, a retry would fail the same way,
        // so the first error is rethrown.
        if (again == null || again == h) throw e
        return SpotifyCanvas.ask(operation, again, vars, pass)
    }

    fun stale(e: Throwable): Boolean = (e.message ?: "").contains("PersistedQuery")

    /** Reads the live web player, holds what it says and saves it to the file.
     *  Throttled so a burst of stale calls is one round trip. */
    @Synchronized
    private fun fresh(operation: String, pass: SpotifyCanvas.Pass): String? {
        // Within 600000 ms of the last read this returns whatever found holds. A stale call right
        // after a scrape therefore gets back the same hash, and ask gives up. Because readAt
        // starts at 0, the first call always scrapes.
        if (System.currentTimeMillis() - readAt < 600_000L) return found[operation]
        // This is set before scraping, so a failed scrape also blocks another scrape for ten
        // minutes.
        readAt = System.currentTimeMillis()
        val now = runCatching { fromScripts(pass) }.getOrNull().orEmpty()
        if (now.isNotEmpty()) {
            found.putAll(now)
            file?.let { f ->
                runCatching {
                    f.parentFile?.mkdirs()
                    // Writes the whole merged map, including entries first loaded from the file.
                    f.writeText(JSONObject(found as Map<String, String>).toString())
                }
            }
        }
        // Returns only what this scrape found, not older entries in found.
        return now[operation]
    }

    /** The web player's scripts name each operation, quoted, beside
     *  `query` or `mutation` and its sha256 hash. */
    private fun fromScripts(pass: SpotifyCanvas.Pass): Map<String, String> {
        val html = get("https://open.spotify.com/", pass)
        val out = HashMap<String, String>()
        // Scans at most 20 distinct script URLs.
        Regex("https://open\\.spotifycdn\\.com/cdn/build/web-player/[A-Za-z0-9._~-]+\\.js")
            .findAll(html).map { it.value }.distinct().take(20)
            .forEach { js ->
                val body = runCatching { get(js, pass) }.getOrNull() ?: return@forEach
                Regex("[\"'](\\w+)[\"']\\s*,\\s*[\"'](?:query|mutation)[\"']\\s*,\\s*[\"']([0-9a-f]{64})[\"']")
                    .findAll(body).forEach { out.putIfAbsent(it.groupValues[1], it.groupValues[2]) }
            }
        return out
    }

    private fun get(url: String, pass: SpotifyCanvas.Pass): String {
        val r = http(url, headers = mapOf("User-Agent" to pass.agent), connectTimeout = 10000, readTimeout = 15000)
        check(r.code < 400) { "get: http ${r.code}" }
        return r.text
    }

    private fun isHash(s: String) = s.length == 64 && s.all { it in '0'..'9' || it in 'a'..'f' }
}
