/*
 * Collects what several radio stations are playing now and finds spoken remarks about a given
 * song. onAir calls each station reader in turn. Each reader fetches one page through get and
 * returns title, artist and an optional art link, but only when the latest entry is current. Any
 * exception a reader throws becomes null, and that station is dropped. saidOf works separately on
 * a list of Pick: it filters on normalized title and artist, then passes each remaining line
 * through quoted to strip citations.
 */
package app.ink.music

import org.json.JSONArray
import org.json.JSONObject

// Members used here and declared elsewhere in Curation:
//   fun get(url: String): String
//   private fun saidOfPlainName(s: String): String
//   private fun currentField(play: String, k: String): String?
//   private fun stepFor(steps: JSONObject, key: String): JSONObject
//   private fun artistName(a: JSONArray, index: Int): CharSequence
//   internal fun wfuv(): Triple<String, String, String?>?
//   internal fun radioParadise(): Triple<String, String, String?>?
//   class Aired
//   class Pick
object Curation {

    // Picks whose spoken line is about this song, matched on title and primary
    // artist (either artist name may be a prefix of the other). One pick is kept
    // per source, its line trimmed to the quoted words, and only lines of at
    // least 30 characters survive.
    fun saidOf(picks: List<Pick>, title: String, artist: String): List<Pick> {
        val t = saidOfPlainName(title)
        // Only the text before the first ", " counts as the primary artist, so "Ann, Bo" is
        // matched as "Ann".
        val a = saidOfPlainName(artist.substringBefore(", "))
        if (t.isEmpty() || a.isEmpty()) return emptyList()
        // The sort comes before distinctBy because distinctBy keeps the first pick per source. As
        // a result, each source keeps its longest line, with source names compared
        // case-insensitively. The 30-character floor is applied after trimming.
        return picks
            .filter { p ->
                p.record && p.said.isNotBlank() && saidOfPlainName(p.title) == t &&
                    saidOfPlainName(p.artist.substringBefore(", ")).let { it == a || it.startsWith(a) || a.startsWith(it) }
            }
            .sortedByDescending { it.said.length }
            .distinctBy { it.from.lowercase() }
            .map { it.copy(said = quoted(it)) }
            .filter { it.said.length >= 30 }
    }

    /**
     * Trims a pick's spoken line down to the remark itself by removing citations of the record.
     */
    private fun quoted(p: Pick): String {
        var s = p.said.trim()
        // Drop a leading citation: either "title by artist" or a
        // "name – text (text)" header.
        val by = "${p.title} by ${p.artist}"
        // The prefix is compared case-insensitively, and its length is taken from the pick's own
        // title and artist.
        if (s.lowercase().startsWith(by.lowercase())) s = s.drop(by.length)
        else Regex("^[^—–]{1,100}\\s[—–]\\s[^(]{1,160}\\([^)]{1,80}\\)").find(s)?.let { s = s.drop(it.value.length) }
        // A line that cites the record ("title (subtitle) by ...") more than 20
        // characters in keeps only the words before the citation; failing that,
        // a trailing title past the first 20 characters is cut off.
        val anchor = Regex("${Regex.escape(p.title)}(\\s*\\([^)]*\\))?\\s+by\\s", RegexOption.IGNORE_CASE).find(s)
        // For "Love this one, it lifts me. Song by Band", the anchor "Song by " starts at index
        // 28, which is past 20. Only "Love this one, it lifts me." is kept. A citation within the
        // first 20 characters is left in place.
        if (anchor != null && anchor.range.first > 20)
            s = s.substring(0, anchor.range.first).trimEnd(' ', ',', ':', '—', '–', '-')
        else {
            // This regex matches the title only at the very end, optionally followed by a
            // parenthesis and an ellipsis.
            val title = Regex("\\s${Regex.escape(p.title)}(\\s*\\([^)]*\\))?…?$", RegexOption.IGNORE_CASE).find(s)
            if (title != null && title.range.first > 20)
                s = s.substring(0, title.range.first).trimEnd(' ', ',', ':', '—', '–', '-')
        }
        return s.trim()
    }

    // Match key: "artist/title" lowercased, keeping only letters, digits and the slash.
    fun key(p: Pick): String = "${p.artist}/${p.title}".lowercase()
        .filter { it.isLetterOrDigit() || it == '/' }

    // What is playing now on each station. A station whose read fails or
    // returns nothing is left out.
    fun onAir(): List<Aired> {
        // The stations are read one after another, in this order, and the result keeps the same
        // order.
        val plays = listOf(
            Triple("skexp", "kexp", ::kexp),
            Triple("skcrw-e24", "kcrw eclectic24", ::kcrw),
            Triple("sthe-current", "the current", ::current),
            Triple("swxpn", "wxpn", ::xpn),
            Triple("sfip", "fip", ::fip),
            Triple("swfuv", "wfuv", ::wfuv),
            Triple("sradio-paradise", "radio paradise", ::radioParadise),
        ).mapNotNull { (key, name, f) ->
            runCatching { f() }.getOrNull()?.let { (t, a, art) -> Aired(key, name, t.trim(), a.trim(), art) }
        }
        // Drop readings that name no song or artist, or whose artist starts with "|" or "[".
        return plays.filter { it.title.isNotBlank() && it.artist.isNotBlank() && !it.artist.startsWith("|") && !it.artist.startsWith("[") }
    }

    // Played within the last twelve minutes.
    private fun recent(at: Long) = nowMs() - at < 12 * 60_000L

    internal fun kexp(): Triple<String, String, String?>? {
        val p = JSONObject(get("https://api.kexp.org/v2/plays/?limit=1")).getJSONArray("results").optJSONObject(0)
        // getString throws when "airdate" is missing, and onAir's runCatching catches that. An
        // unparseable time becomes 0, which never counts as recent. Only entries whose play type
        // is a track play are accepted.
        val on = p != null && p.optString("play_type") == "trackplay" && recent(iso8601(p.getString("airdate")) ?: 0)
        return (if (on) p else null)?.let {
            // The main image is used when present, then the thumbnail, and null when both are
            // empty.
            Triple(it.optString("song"), it.optString("artist"), it.optString("image_uri").ifEmpty { it.optString("thumbnail_uri") }.ifEmpty { null })
        }
    }

    internal fun kcrw(): Triple<String, String, String?>? {
        val t = JSONArray(get("https://tracklist-api.kcrw.com/Music/all/1")).optJSONObject(0)
        // Only the first tracklist entry is checked. It must have aired within the last twelve
        // minutes.
        val on = if (t != null && recent(iso8601(t.getString("datetime")) ?: 0)) t else null
        return on?.let {
            // The size token in the art link is swapped for the larger size.
            Triple(it.optString("title"), it.optString("artist"),
                it.optString("albumImageLarge").replace("100x100bb", "600x600bb").ifEmpty { null })
        }
    }

    fun current(): Triple<String, String, String?>? {
        val html = get("https://www.thecurrent.org/playlist/the-current").replace("\\\"", "\"")
        // Reads at most 2000 characters from the first "plays" array in the page. The method
        // returns null when that array is absent.
        val block = html.indexOf("\"plays\":[{").let { i -> if (i < 0) return null else html.substring(i, minOf(html.length, i + 2000)) }
        // The first play ends where the next play object begins.
        val play = block.substringBefore("}},{")
        val on = currentField(play, "played_at")?.let { recent(iso8601(it) ?: 0) } == true
        return if (on)
            // A missing title or artist makes the whole result null. A missing art link is
            // allowed.
            Triple(currentField(play, "title") ?: return null, currentField(play, "artist") ?: return null,
                currentField(play, "art_url"))
        else null
    }

    internal fun xpn(): Triple<String, String, String?>? {
        // The playlist file is chosen by today's date in the station's zone.
        val day = todayIn("America/New_York")
        val slot = JSONArray(get("https://origin.xpn.org/utils/playlist/json/$day.json")).optJSONObject(0)
        // The timeslice is a wall-clock time in the station's own zone.
        val on = slot != null && Regex("(\\d{4})-(\\d{2})-(\\d{2}) (\\d{2}):(\\d{2}):(\\d{2})")
            .find(slot.getString("timeslice"))?.groupValues?.map { it.toIntOrNull() ?: 0 }
            ?.let { g -> recent(zoned("America/New_York", g[1], g[2], g[3], g[4], g[5], g[6])) } == true
        // groupValues[0] is the full match, so g[1] to g[6] hold the year through the second. Any
        // part that fails to parse becomes 0.
        return if (slot != null && on) Triple(slot.optString("song"), slot.optString("artist"), slot.optString("image").ifEmpty { null }) else null
    }

    // The current song is the song step whose start..end window holds now
    // (counting a start up to 30 seconds ahead). The artist is the highlighted
    // artists joined, or the authors when there are none.
    internal fun fip(): Triple<String, String, String?>? {
        // Step start and end times are in seconds, so now is converted from milliseconds.
        val now = nowMs() / 1000
        val steps = JSONObject(get("https://api.radiofrance.fr/livemeta/pull/7")).getJSONObject("steps")
        // When more than one song step fits, the first one in key iteration order is taken.
        val step = steps.keys().asSequence().map { stepFor(steps, it) }
            .firstOrNull { it.optString("embedType") == "song" && it.optLong("start") <= now + 30 && now < it.optLong("end") } ?: return null
        val by = step.optJSONArray("highlightedArtists")?.let { a ->
            (0 until a.length()).joinToString(", ") { artistName(a, it) }
        }
        // The authors field is used when the highlighted-artists array is absent or yields an
        // empty string.
        return Triple(step.optString("title"), by?.ifEmpty { null } ?: step.optString("authors"), step.optString("visual").ifEmpty { null })
    }

}
