/*
 * Looks up now-playing cues from two radio feeds and finds cover art for a title and artist. The
 * radio readers turn each station's JSON into a (title, artist, cover) triple. namesOf expands a
 * cue into alternative spellings, and coverOrThrow tries each spelling against iTunes and then
 * Deezer until one returns a URL. Deezer hits are accepted only when both the title and the credit
 * agree with the cue, using credited and creditMatches.
 */
package app.ink.music

import org.json.JSONObject

object Curation {
    // Radio Paradise publishes its own now-playing metadata for the main mix (chan=0).
    internal fun paradise(): Triple<String, String, String?> {
        val info = JSONObject(get("https://api.radioparadise.com/api/now_playing?chan=0"))
        // A missing or empty "cover" field gives an empty string, which becomes null.
        return Triple(info.optString("title"), info.optString("artist"), info.optString("cover").ifEmpty { null })
    }

    // WFUV publishes its now-playing feed; a MUSIC event is only trusted if its timestamp is recent.
    internal fun wfuv(): Triple<String, String, String?>? {
        val live = JSONObject(get("https://wfuv.org/sites/default/files/player/playlist/now_playing.json"))
            .optJSONObject("live") ?: return null
        // The && short-circuits, so the timestamp is parsed only for MUSIC events.
        val playing = live.optString("event_type") == "MUSIC" && run {
            // getString throws when "timestamp" is absent, so that case throws out of wfuv instead
            // of returning null. The groups are two, two, four, then three two-digit fields, and
            // the four-digit group is passed to zoned first.
            val g = Regex("(\\d{2})(\\d{2})(\\d{4})-(\\d{2})(\\d{2})(\\d{2})")
                .find(live.getString("timestamp"))?.groupValues?.map { it.toIntOrNull() ?: 0 }
            // Stamp is Eastern Time regardless of the user's device zone.
            g != null && recent(zoned("America/New_York", g[3], g[1], g[2], g[4], g[5], g[6]))
        }
        if (!playing) return null
        // This feed supplies no cover, so the caller has to look one up.
        return Triple(live.optString("title"), live.optString("artist"), null)
    }

    // Cover art as a remote URL, or null on any failure.
    fun cover(title: String, artist: String, record: Boolean): String? =
        runCatching { coverOrThrow(title, artist, record) }.getOrNull()

    // Candidate (title, artist) readings of a cue, the literal one near the front and the
    // stripped-down variants after it.
    private fun namesOf(title: String, artist: String): List<Pair<String, String>> {
        // Keeps only the lead name. "A feat. B, C" is cut at the comma to "A feat. B", and then
        // the feat clause is dropped, leaving "A".
        val who = artist.substringBefore(",").substringBefore(" & ")
            .replace(Regex("\\s+(feat\\.?|ft\\.?|with)\\s.*$", RegexOption.IGNORE_CASE), "").trim()
        // Drops bracketed asides, featuring clauses and edition suffixes, so "Song (Live) - Deluxe
        // Edition" becomes "Song".
        val plain = title.replace(Regex("\\s*[(\\[][^)\\]]*[)\\]]"), "")
            .replace(Regex("\\s+(feat\\.?|ft\\.?|with)\\s.*$", RegexOption.IGNORE_CASE), "")
            .replace(Regex("\\s+-\\s+.*(edition|remaster|deluxe|version|anniversary).*$", RegexOption.IGNORE_CASE), "").trim()
        // Dots are removed before the comparison, so "S/T" and "St." both count as self-titled.
        val selfTitled = title.trim().lowercase().replace(".", "") in setOf("s/t", "st", "self-titled", "self titled")
        // Characters from U+0250 upward (except the right single quote) become spaces.
        val latin = plain.map { if (it >= '\u0250' && it != '\u2019') ' ' else it }
            .joinToString("").replace(Regex("\\s+"), " ").trim()
        // Secondary credited artists, each paired with the plain title.
        val credits = credited(artist).drop(1)
        // distinct() removes repeats, such as when the plain reading equals the literal one.
        return buildList {
            if (selfTitled) add(who to who)   // self-titled: the artist name is the title
            add(title to artist)
            if (plain.isNotEmpty()) add(plain to who)
            // A result shorter than two characters is too little to search on, so it is skipped.
            if (latin.length >= 2) add(latin to who)
            // When the whole title was a bracketed aside, plain is empty and the full title is
            // used instead.
            credits.forEach { add((plain.ifEmpty { title }) to it) }
        }.distinct()
    }

    // Every artist named in a credit, split on commas, "&", "+", "x", "and", "with", "feat", "ft" and "vs".
    fun credited(artist: String): List<String> =
        Regex("\\s*(?:,|&|\\+|\\bx\\b|\\band\\b|\\bwith\\b|\\bfeat\\.?|\\bft\\.?|\\bvs\\.?)\\s*",
            RegexOption.IGNORE_CASE).split(artist)
            .map { it.trim() }.filter { it.isNotEmpty() }.distinct()

    // True when the found credit and any credited name of the artist contain one another
    // after normalising both with plainName.
    private fun creditMatches(found: String, artist: String, plainName: (String) -> String): Boolean {
        val f = plainName(found)
        if (f.isEmpty()) return false
        // The raw lead credit is added in case splitting broke a name apart. Containment in either
        // direction counts as a match.
        return (credited(artist) + artist.substringBefore(",")).map { plainName(it) }
            .filter { it.isNotEmpty() }
            .any { f.contains(it) || it.contains(f) }
    }

    // Returns the first cover any service finds; throws only when every single lookup failed.
    fun coverOrThrow(title: String, artist: String, record: Boolean): String? {
        var calls = 0
        var failed: Throwable? = null
        var failures = 0

        // With three readings there are up to six calls, in order: iTunes then Deezer for each
        // reading.
        for ((t, a) in namesOf(title, artist)) {
            val asks: List<(String, String, Boolean) -> String?> = listOf(
                { ct, ca, r -> itunesOrThrow(ct, ca, r) },
                { ct, ca, r -> deezerOrThrow(ct, ca, r) },
            )
            for (ask in asks) {
                calls++
                val art = runCatching { ask(t, a, record) }
                    .onFailure { if (failed == null) failed = it; failures++ }
                    .getOrNull() ?: continue
                return art
            }
        }
        // If five calls threw and one returned null, the result is null rather than an error. The
        // first failure is the one that is rethrown.
        if (calls > 0 && failures == calls) throw failed!!
        return null
    }

    // Deezer cover lookup, or null on any failure.
    fun deezer(title: String, artist: String, record: Boolean): String? =
        runCatching { deezerOrThrow(title, artist, record) }.getOrNull()

    // Picks the first of up to eight search hits whose plain title is a prefix of the cue's
    // (or the other way round) and whose credit matches the artist.
    internal fun deezerOrThrow(title: String, artist: String, record: Boolean): String? {
        // Double quotes are stripped so each quoted field stays intact. Only the first
        // comma-separated artist is searched.
        val q = urlEncode("artist:\"${artist.substringBefore(",").trim().replace("\"", "")}\" " +
            "${if (record) "album" else "track"}:\"${title.replace("\"", "")}\"")
        val data = JSONObject(get("https://api.deezer.com/search/${if (record) "album" else "track"}?q=$q&limit=8"))
            .optJSONArray("data") ?: return null
        val wt = deezerOrThrowPlainName(title)
        val r = (0 until data.length()).map { data.getJSONObject(it) }.firstOrNull {
            val t = deezerOrThrowPlainName(it.optString("title"))
            val who = it.optJSONObject("artist")?.optString("name").orEmpty()
            // An empty normalised cue title rejects every hit. Otherwise the titles "song" and
            // "song live" match in either order.
            creditMatches(who, artist, ::deezerOrThrowPlainName) && wt.isNotEmpty() && (t.startsWith(wt) || wt.startsWith(t))
        } ?: return null
        // An album hit carries cover_xl directly, while a track hit holds it inside its "album"
        // object.
        return (if (record) r else r.optJSONObject("album"))?.optString("cover_xl")?.ifEmpty { null }
    }

    // True when the URL points at an auto-generated YouTube mix or a Liked/Saved list, or the
    // uploader name is a generic YouTube or chart label rather than an artist.
    fun tubeBranded(url: String, by: String): Boolean =
        Regex("[?&]list=(RD|PL4fGSI1pDJn)").containsMatchIn(url) ||
            Regex("[?&]list=(LM|SE)(&|$)").containsMatchIn(url) ||
            Regex("(^|/)VL(LM|SE)$").containsMatchIn(url) ||
            by.trim().lowercase() in setOf("youtube music", "youtube", "chart", "charts", "auto playlist")

    // iTunes cover lookup, or null on any failure.
    fun itunes(title: String, artist: String, record: Boolean): String? =
        runCatching { itunesOrThrow(title, artist, record) }.getOrNull()
}
