/*
 * Looks up an artist on MusicBrainz and returns its current Bandcamp link and one official
 * homepage. A name search keeps only exact-name candidates. When several remain, recording
 * searches on up to three song titles pick the one that is credited. The chosen artist's URL
 * relations are then fetched and filtered. Every request goes through ask, whose shared mutex and
 * timestamp pace all callers, and which turns any network, status or parse failure into null.
 */
package app.ink.music

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * An artist page with nothing for the eye needs somewhere to send it. Asks
 * MusicBrainz for the artist's own relations — its Bandcamp and official site,
 * when somebody has recorded one. Never guesses at an address. Holds to
 * MusicBrainz's own pace regardless of where we are called from.
 */
object Support {

    private const val AGENT = "ink-music/2 ( https://musicapp.example )"
    /**
     * The mutex guards only the wait and the timestamp update, so the HTTP calls themselves may
     * still overlap.
     */
    private val gate = Mutex()
    private var last = 0L

    private suspend fun ask(url: String): JSONObject? {
        // Keeps requests at least 1.1 s apart.
        gate.withLock {
            // Example: if the last request started 400 ms ago, gap is 700 and the call waits 700
            // ms; after 1100 ms or more no wait happens.
            val gap = 1100L - (nowMs() - last)
            if (gap > 0) delay(gap)
            last = nowMs()
        }
        val res = runCatching {
            http(url, headers = mapOf("User-Agent" to AGENT, "Accept" to "application/json"))
        }.getOrNull() ?: return null
        if (res.code != 200) return null
        return runCatching { JSONObject(res.text) }.getOrNull()
    }

    /** The artist's Bandcamp page and official site. null is common. */
    suspend fun of(name: String, songs: List<String> = emptyList()): Links? {
        // Double quotes are stripped so the name cannot close the quoted phrase in the search
        // query.
        val q = urlEncode("artist:\"${name.replace("\"", "")}\"")
        val found = ask("https://musicbrainz.org/ws/2/artist?query=$q&fmt=json&limit=8")
            ?.optJSONArray("artists") ?: return null
        // Only artists whose name matches exactly, ignoring case.
        val cands = (0 until found.length()).mapNotNull { found.optJSONObject(it) }
            .filter { it.optString("name").equals(name, ignoreCase = true) }
        if (cands.isEmpty()) return null
        val id = if (cands.size == 1 || songs.isEmpty()) cands.first().optString("id")
        else {
            // Several people share the name — find whoever actually recorded one
            // of these songs.
            var hit: String? = null
            for (title in songs.take(3)) {
                val rq = urlEncode("recording:\"${title.replace("\"", "")}\" AND artist:\"${name.replace("\"", "")}\"")
                val recs = ask("https://musicbrainz.org/ws/2/recording?query=$rq&fmt=json&limit=5")
                    ?.optJSONArray("recordings") ?: continue
                val ids = (0 until recs.length()).mapNotNull { recs.optJSONObject(it) }
                    .map { r -> r.optJSONArray("artist-credit")?.optJSONObject(0)
                        ?.optJSONObject("artist")?.optString("id") }
                // Only each recording's first credited artist is compared; if no title yields a
                // candidate, the first candidate is used.
                hit = ids.firstOrNull { it in cands.map { c -> c.optString("id") } }
                if (hit != null) break
            }
            hit ?: cands.first().optString("id")
        }
        val rels = ask("https://musicbrainz.org/ws/2/artist/$id?inc=url-rels&fmt=json")
            ?.optJSONArray("relations") ?: return Links(null, null)
        // A relation without a url becomes an empty string, which the later http prefix check
        // drops.
        val live = (0 until rels.length()).mapNotNull { rels.optJSONObject(it) }
            .filter { !it.optBoolean("ended") }
            .map { it.optString("type") to (it.optJSONObject("url")?.optString("resource") ?: "") }
        val bandcamp = live.firstOrNull { it.first == "bandcamp" }?.second?.takeIf { it.startsWith("http") }
        val sites = live.filter { it.first == "official homepage" }.map { it.second }.filter { it.startsWith("http") }
        // Example: "AC/DC" gives "acdc"; a key like "u2" is under three characters, so the first
        // site is used.
        val key = name.lowercase().filter { it.isLetterOrDigit() }
        // Prefer a site whose URL contains the artist's name, else the first one.
        val own = sites.firstOrNull { key.length >= 3 && it.lowercase().contains(key) }
            ?: sites.firstOrNull()
        return Links(bandcamp, own)
    }

    data class Links(val bandcamp: String?, val site: String?) {
        val any get() = bandcamp != null || site != null
    }

}
