/*
 * Fetches recently released albums, EPs and singles from ListenBrainz, filters them into Curation
 * picks, and caches the merged result in a JSON file. read is the entry point. It tries the cache
 * first. Otherwise it calls get for the site-wide list and, when there is a non-blank user, for
 * that user's list. Each response goes through parse, the lists are merged, and toJson writes the
 * result. fromJson rebuilds a Fresh from either the cached or the fallback file.
 */
package app.ink.music

import java.io.File
import java.io.IOException
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import org.json.JSONArray
import org.json.JSONObject

/* Recent releases from ListenBrainz. Two lists come back: the site-wide fresh releases, and, when a
 * user is given, that user's own fresh releases. The merged result is cached for a day per user. */
object FreshReleases {

    private const val API = "https://api.listenbrainz.org/1"

    /** Days of releases asked for from the site-wide list. */
    private const val DAYS = 14

    /**
     * One day in milliseconds, used both for the cache's age limit and for the fifteen-day release
     * window in parse.
     */
    private const val DAY = 86_400_000L

    data class Fresh(
        val picks: List<Curation.Pick>,
        /** The artist credits (lowercased) from the user's own fresh releases. */
        val theirs: Set<String>,
    )

    /**
     * One file is shared by every user, so reading for a different user misses the cache and
     * overwrites it.
     */
    private fun file(dir: File) = File(dir, "listenbrainz-fresh.json")

    fun read(dir: File, user: String?): Fresh? {
        /**
         * A null or blank user becomes the empty string, which is both the user key stored in the
         * cache and the signal to skip the per-user request.
         */
        val who = user?.trim().orEmpty()

        /**
         * A missing or malformed cache file yields null here rather than throwing.
         */
        val kept = runCatching { JSONObject(file(dir).readText()) }.getOrNull()
        // Reuse the cache when it belongs to the same user and is less than a day old.
        if (kept != null && kept.optString("user") == who && nowMs() - kept.optLong("at") < DAY) {
            // If a fresh-enough cache lacks required fields, fromJson returns null and that null
            // is returned as is, without refetching.
            return fromJson(kept)
        }

        val now = nowMs()
        val global = runCatching {
            parse(get("$API/explore/fresh-releases/?days=$DAYS"), now)
        }.onFailure { ListenBrainz.log("fresh releases: $it") }.getOrNull()
        /**
         * Each request is wrapped on its own, so one failing only drops that list.
         */
        val yours = if (who.isEmpty()) null else runCatching {
            parse(get("$API/user/${urlEncode(who)}/fresh_releases?past=true&future=false"), now)
        }.onFailure { ListenBrainz.log("fresh releases for $who: $it") }.getOrNull()

        // Both requests failed: fall back to this user's cache, however old.
        if (global == null && yours == null) return kept?.takeIf { it.optString("user") == who }?.let(::fromJson)

        // The user's own releases come first, so they win over duplicates from the global list.
        val picks = (yours.orEmpty() + global.orEmpty()).distinctBy { Curation.key(it) }
        val f = Fresh(picks, yours.orEmpty().map { it.artist.lowercase() }.toSet())
        /**
         * A failed write is ignored: the new result is still returned, and the next call simply
         * fetches again.
         */
        runCatching { dir.mkdirs(); file(dir).writeText(toJson(f, who, now).toString()) }

        ListenBrainz.log("fresh releases: ${global?.size ?: 0} everyone's, ${yours?.size ?: 0} yours")
        return f
    }

    private fun get(url: String): String {
        val r = http(url, headers = mapOf("User-Agent" to "ink music/0.1 (+https://app.example; contact@app.example)",
            "Accept" to "application/json"),
            connectTimeout = 8_000, readTimeout = 20_000)
        // Any status other than 200 becomes an IOException, which read catches and logs.
        if (r.code != 200) throw IOException("${r.code} $url")
        return r.text
    }

    fun parse(text: String, now: Long): List<Curation.Pick> {
        // A body without payload or releases gives an empty list. read counts that as success, so
        // it is cached and does not trigger the fallback.
        val rows = JSONObject(text).optJSONObject("payload")?.optJSONArray("releases") ?: return emptyList()
        return (0 until rows.length()).mapNotNull { i ->
            val r = rows.optJSONObject(i) ?: return@mapNotNull null
            val title = r.optString("release_name").trim()
            // Credits joined by semicolons are rewritten with commas, so "A; B" becomes "A, B".
            val artist = r.optString("artist_credit_name").replace("; ", ", ").trim()
            if (title.isEmpty() || artist.isEmpty()) return@mapNotNull null

            // Albums, EPs and singles only; anything carrying a secondary type is skipped.
            val type = r.optString("release_group_primary_type").lowercase()
            if (type !in setOf("album", "ep", "single")) return@mapNotNull null
            // With org.json, optString on a JSON null returns the text "null", so isNull is
            // checked before the blank test.
            if (!r.isNull("release_group_secondary_type") && r.optString("release_group_secondary_type").isNotBlank())
                return@mapNotNull null

            val at = runCatching {
                // A date that is not a plain year-month-day string fails to parse and drops the
                // release. Valid dates are taken as midnight UTC.
                LocalDate.parse(r.optString("release_date")).atStartOfDayIn(TimeZone.UTC).toEpochMilliseconds()
            }.getOrNull() ?: return@mapNotNull null
            // Only releases already out, and no more than fifteen days old.
            if (at > now || now - at > 15 * DAY) return@mapNotNull null

            val group = r.optString("release_group_mbid")
            val link = if (group.isNotBlank()) "https://musicbrainz.org/release-group/$group" else ""
            // Cover art only when the release has an entry in the Cover Art Archive.
            val caa = r.optString("caa_release_mbid")
                .takeIf { !r.isNull("caa_release_mbid") && !r.isNull("caa_id") && it.isNotBlank() }
            val art = caa?.let { "https://coverartarchive.org/release/$it/front-250" }

            // Albums and EPs are marked as records and singles are not. The source is fixed and
            // nothing is said.
            Curation.Pick(record = type != "single", title = title, artist = artist,
                from = "listenbrainz", said = "", link = link, at = at, art = art)
        }
    }

    /**
     * Storing the user and fetch time alongside the picks lets read check ownership and age. A
     * missing cover is written as an empty string.
     */
    private fun toJson(f: Fresh, user: String, at: Long) = JSONObject()
        .put("at", at).put("user", user)
        .put("theirs", JSONArray(f.theirs.toList()))
        .put("picks", JSONArray(f.picks.map { p ->
            JSONObject().put("record", p.record).put("title", p.title).put("artist", p.artist)
                .put("link", p.link).put("at", p.at).put("art", p.art.orEmpty())
        }))

    /**
     * Any missing required field makes the whole result null. An empty art string maps back to
     * null, mirroring toJson.
     */
    private fun fromJson(o: JSONObject): Fresh? = runCatching {
        val picks = o.getJSONArray("picks")
        val theirs = o.optJSONArray("theirs")
        Fresh(
            picks = (0 until picks.length()).map { picks.getJSONObject(it) }.map { p ->
                Curation.Pick(record = p.getBoolean("record"), title = p.getString("title"),
                    artist = p.getString("artist"), from = "listenbrainz", said = "",
                    link = p.optString("link"), at = p.optLong("at"),
                    art = p.optString("art").ifEmpty { null })
            },
            theirs = theirs?.let { a -> (0 until a.length()).map { a.getString(it) }.toSet() } ?: emptySet(),
        )
    }.getOrNull()
}
