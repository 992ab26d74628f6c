/*
 * Looks up an artist's MusicBrainz id and current social links, caching each answer in a small
 * file named from the folded name. Both of and id try the cache file first, with a freshness
 * window that depends on whether it holds a hit or a miss, and only then query through byRecord
 * and byName. find turns the chosen artist's url-rels into at most one link per kind, plus a
 * homepage. Every request goes through ask, which shares last and gate to space calls at least
 * 1100 ms apart and retries a single 503 once.
 */
package app.ink.music

import java.io.File
import java.io.IOException
import org.json.JSONObject

// Artist social links from MusicBrainz url-rels, kept as a cached derived
// fact. Requests to their API are spaced at least 1.1 seconds apart.
object Socials {
    data class Link(val word: String, val url: String)

    private val gate = Signal()
    /**
     * Start time of the most recent request. It is read and written only inside gate.run in ask.
     */
    private var last = 0L
    private const val DAY = 86_400_000L

    // A week of cache for a miss, so url-rels added later still show up.
    fun of(dir: File, name: String, records: List<String> = emptyList()): List<Link> {
        val who = name.trim()
        if (who.isEmpty()) return emptyList()
        // The file name hashes the folded name, so names that fold alike share one cache entry.
        val f = File(dir, "socials-" + sha1(Curation.folded(who).encodeToByteArray()).hex())
        if (f.exists()) {
            val kept = runCatching { f.readText() }.getOrDefault("")
            // An empty file is a cached miss and is kept 7 days; a file with links is kept 30. For
            // example, a 10-day-old file with links is returned, but an empty one is fetched
            // again.
            if (nowMs() - f.lastModified() < (if (kept.isEmpty()) 7L else 30L) * DAY)
                return read(kept)
        }
        val links = runCatching { find(who, records) }.getOrElse {
            // On any failure a stale file is still preferred, so it is read regardless of its age.
            if (f.exists()) return read(runCatching { f.readText() }.getOrDefault(""))
            return emptyList()
        }
        // An empty result from a bare-name lookup is not written, so the next call retries it.
        // When records were given, an empty result is cached as a miss.
        if (links.isNotEmpty() || records.isNotEmpty()) runCatching {
            dir.mkdirs()
            f.writeText(links.joinToString("\n") { "${it.word} ${it.url}" })
        }
        return links
    }

    // The MusicBrainz id alone: MB talks in ids, not URLs. Same cache,
    // a lean line of its own and its own windows; a miss is cached as an
    // empty line. Null means unknown.
    fun id(dir: File, name: String, records: List<String> = emptyList()): String? {
        val who = name.trim()
        if (who.isEmpty()) return null
        val f = File(dir, "mbid-" + sha1(Curation.folded(who).encodeToByteArray()).hex())
        if (f.exists()) {
            val kept = runCatching { f.readText().trim() }.getOrDefault("")
            // A found id is trusted for 180 days, a miss for 7.
            if (nowMs() - f.lastModified() < (if (kept.isEmpty()) 7L else 180L) * DAY)
                return kept.ifEmpty { null }
        }
        // A failure returns null without writing, so the next call tries again. A clean miss is
        // written as an empty file.
        val id = runCatching { byRecord(who, records) ?: byName(who) }.getOrElse { return null }
        runCatching {
            dir.mkdirs()
            f.writeText(id ?: "")
        }
        return id
    }

    private fun read(kept: String) = kept.lineSequence().mapNotNull {
        // Each line is a word, a space, then a url. Lines missing either part are dropped, so an
        // empty file reads as no links.
        val word = it.substringBefore(' ', "")
        val url = it.substringAfter(' ', "")
        if (word.isEmpty() || url.isEmpty()) null else Link(word, url)
    }.toList()

    private fun find(name: String, records: List<String>): List<Link> {
        // Pivot through the name's own releases when we hold any, and only
        // trust the artist credited there when that is who was asked; a
        // bare-name lookup is the fallback.
        val artist = byRecord(name, records) ?: byName(name) ?: return emptyList()
        val json = ask("$API/artist/$artist?inc=url-rels&fmt=json")
        val rels = json.optJSONArray("relations") ?: return emptyList()
        val urls = (0 until rels.length()).map { rels.getJSONObject(it) }
            .filterNot { it.optBoolean("ended") }  // ended relations are not current links
            .mapNotNull { rel ->
                val u = rel.optJSONObject("url")?.optString("resource")
                    ?.takeIf(String::isNotEmpty) ?: return@mapNotNull null
                rel.optString("type") to u
            }
        // Taste, not completeness: one account per kind, in line order.
        val out = KINDS.mapNotNull { (word, host) ->
            urls.firstOrNull { host.containsMatchIn(it.second) }?.let { Link(word, it.second) }
        }
        // The homepage always comes last and is matched by relation type rather than by host.
        return out + listOfNotNull(
            urls.firstOrNull { it.first == "official homepage" }?.let { Link("site", it.second) }
        )
    }

    // A release group must score 90 or more and credit the asked name
    // exactly; the first such credited artist wins.
    private fun byRecord(name: String, records: List<String>): String? {
        val want = Curation.folded(name)
        // At most two distinct non-blank records are tried, and each costs one spaced request.
        for (record in records.map(String::trim).filter(String::isNotEmpty).distinct().take(2)) {
            val query = "releasegroup:\"${quoted(record)}\" AND artist:\"${quoted(name)}\""
            val groups = ask(
                "$API/release-group/?query=${urlEncode(query)}&limit=5&fmt=json"
            ).optJSONArray("release-groups") ?: continue
            for (i in 0 until groups.length()) {
                val group = groups.getJSONObject(i)
                // Groups scoring below 90 are skipped. Within a kept group, any credited artist
                // whose folded name equals the asked one is accepted.
                if (group.optInt("score") < 90) continue
                val credits = group.optJSONArray("artist-credit") ?: continue
                for (j in 0 until credits.length()) {
                    val def = credits.getJSONObject(j).optJSONObject("artist") ?: continue
                    if (Curation.folded(def.optString("name")) == want)
                        return def.optString("id").ifEmpty { null }
                }
            }
        }
        return null
    }

    // Only a single exact name match counts; several are not guessed between.
    private fun byName(name: String): String? {
        val want = Curation.folded(name)
        val search = ask(
            "$API/artist/?query=${urlEncode("artist:\"${quoted(name)}\"")}&limit=10&fmt=json"
        ).optJSONArray("artists") ?: return null
        return (0 until search.length())
            .map { search.getJSONObject(it) }
            .singleOrNull { Curation.folded(it.optString("name")) == want }
            ?.optString("id")?.ifEmpty { null }
    }

    // A stray quote in the query must not break out of the
    // 'artist:' phrase; strip rather than guess.
    private fun quoted(s: String) = s.replace("\\", "").replace("\"", "")

    internal fun ask(url: String): JSONObject {
        repeat(2) { attempt ->
            gate.run {
                while (true) {
                    // This loops because a wait may end early. It leaves only once 1100 ms have
                    // passed since last.
                    val wait = last + 1100 - nowMs()
                    if (wait <= 0L) break
                    gate.await(wait)
                }
                last = nowMs()
            }
            val r = http(url, headers = mapOf(
                "User-Agent" to "ink music/0.1 (+https://music-app.example; contact@music-app.example)",
                "Accept" to "application/json"),
                connectTimeout = 8000, readTimeout = 15000)
            if (r.code == 200) return JSONObject(r.text)
            // Only a 503 on the first attempt leads to a second try. Any other code, or a second
            // 503, throws with the code and the url.
            if (r.code != 503 || attempt == 1) throw IOException("${r.code} $url")
        }
        throw IOException(url)  // unreachable; keeps the return type honest
    }

    /**
     * The patterns are anchored at the start, and most require a path segment, so a bare host link
     * does not count as an account.
     */
    private val KINDS = listOf(
        "instagram" to Regex("""^https?://(www\.)?instagram\.com/[^/?#]+"""),
        "tiktok" to Regex("""^https?://(www\.)?tiktok\.com/@"""),
        "x" to Regex("""^https?://(www\.)?(twitter|x)\.com/[^/?#]+"""),
        "bandcamp" to Regex("""^https?://[^/]+\.bandcamp\.com"""),
        "soundcloud" to Regex("""^https?://(www\.)?soundcloud\.com/[^/?#]+"""),
    )
    private const val API = "https://musicbrainz.org/ws/2"
}
