/*
 * Pulls music picks out of RSS feed items and web page markup, and finds cover art for them. Feed
 * text goes through tag to get an element's body, cdata to drop its markers, plain to strip tags
 * and decode entities, and sentence to cut a description down to one sentence. get fetches a URL
 * with a redirect cap and throws on error statuses, and itunesOrThrow uses it to query a search
 * API, comparing names reduced to letters and digits. Small helpers turn regex matches into Pick
 * values, spacing their timestamps a minute apart by position.
 */
package app.ink.music

import java.io.IOException
import org.json.JSONObject

object Curation {

    /**
     * Removes the markers wherever they occur, not just at the ends, and keeps the enclosed text
     * unchanged.
     */
    private fun cdata(s: String) = s.replace("<![CDATA[", "").replace("]]>", "")

    /**
     * Used by the generic named-entity pass in plain, where names not in this map are left as they
     * are.
     */
    private val named = mapOf("amp" to "&", "rsquo" to "\u2019", "lsquo" to "\u2018",
        "ldquo" to "\u201C", "rdquo" to "\u201D", "ndash" to "\u2013", "mdash" to "\u2014",
        "quot" to "\"", "nbsp" to " ", "hellip" to "\u2026", "apos" to "'")

    private fun plain(raw: String): String {
        // Tags are stripped first, and then the common entities are replaced literally; "&amp;"
        // goes first, so "&amp;lt;" ends up as "<".
        var s = raw.replace(Regex("<[^>]+>"), "")
            .replace("&amp;", "&").replace("&#8217;", "\u2019").replace("&#8216;", "\u2018")
            .replace("&#8220;", "\u201C").replace("&#8221;", "\u201D").replace("&#8211;", "\u2013")
            .replace("&#8212;", "\u2014").replace("&#038;", "&").replace("&quot;", "\"")
            .replace("&#039;", "'").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">")
            .replace("&nbsp;", " ")
        // Any remaining decimal reference becomes the character with that code, for example
        // "&#233;" becomes "é"; Char throws for codes above 65535.
        s = s.replace(Regex("&#(\\d+);")) { Char(it.groupValues[1].toInt()).toString() }
        // Only lowercase entity names match this pattern.
        s = s.replace(Regex("&([a-z]+);")) { named[it.groupValues[1]] ?: it.value }
        // A second strip removes markup that only appeared once "&lt;" and "&gt;" were decoded,
        // and then whitespace runs collapse to single spaces.
        return s.replace(Regex("<[^>]+>"), "").replace(Regex("\\s+"), " ").trim()
    }

    // Where the first sentence really ends: ignore "." after initials ("A."), after words
    // that already hold a dot, or after common abbreviations.
    private fun sentence(raw: String): String {
        // A trailing ellipsis is dropped so that the length check below sees only real text.
        val t = raw.removeSuffix("\u2026").trim()
        // A sentence end is ".", "!" or "?" followed by a space or the end of the text. The word
        // before it has leading brackets and quotes trimmed, and the first end that passes the
        // tests wins, so in "Dr. Dre returns with a new single. More" the cut comes after
        // "single".
        val cut = Regex("[.!?](\\s|$)").findAll(t).map { it.range.first }.firstOrNull { i ->
            val word = t.substring(0, i).substringAfterLast(' ').trimStart('(', '"', '\u201C', '\u2018')
            val initial = word.length == 1 && word[0].isUpperCase()
            val dotted = word.contains('.')
            !initial && !dotted && word.lowercase() !in setOf("mr", "mrs", "ms", "dr", "st", "vs", "jr", "sr",
                "feat", "ft", "vol", "no", "pt", "vs")
        }
        // The cut must lie past index 20, so a short opener such as "Wow." never becomes the whole
        // blurb; otherwise the full text is kept.
        val s = if (cut != null && cut > 20) t.substring(0, cut + 1) else t
        // Text over 220 characters is cut at the last space before 220, trailing punctuation and
        // dashes are trimmed, and an ellipsis is added.
        return if (s.length <= 220) s else
            "${s.take(220).substringBeforeLast(' ').trimEnd(',', ';', ':', '\u2014', '\u2013', '-', ' ')}\u2026"
    }

    // Does the text end on an initial ("A.") rather than a real sentence end?
    fun cutShort(said: String): Boolean = Regex("(^|\\s)[A-Z]\\.$").containsMatchIn(said.trim())

    fun get(url: String): String {
        // Follow redirects, up to a cap: a loop must fail, not hang.
        val r = http(url = url, headers = mapOf(
            "User-Agent" to "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) ink music/0.1 (+https://curation.example; contact@curation.example)",
        ), connectTimeout = 8000, readTimeout = 15000, maxHops = 4)
        // If the response after maxHops is still a redirect, error throws IllegalStateException.
        if (r.code in 300..399) error("too many redirects: $url")
        if (r.code >= 400) throw IOException("${r.code} $url")
        return r.text
    }

    /**
     * The match is non-greedy, so the first closing tag ends it, and it spans newlines; a missing
     * element gives "".
     */
    private fun tag(s: String, t: String): String =
        Regex("<$t[^>]*>(.*?)</$t>", RegexOption.DOT_MATCHES_ALL).find(s)?.groupValues?.get(1)?.let(::cdata) ?: ""

    // One feed item from the body of an <item> element.
    private fun item(m: MatchResult): Item {
        val it = m.groupValues[1]
        // The raw description is kept alongside its one-sentence plain form.
        val raw = tag(it, "description")
        // A pubDate that rfc1123 cannot parse gives 0.
        return Item(
            plain(tag(it, "title")),
            plain(tag(it, "link")),
            rfc1123(plain(tag(it, "pubDate"))) ?: 0L,
            sentence(plain(raw)),
            raw,
            Regex("<category[^>]*>(.*?)</category>", RegexOption.DOT_MATCHES_ALL).findAll(it)
                .map { c -> plain(cdata(c.groupValues[1])) }.toList(),
            Regex("<media:thumbnail url=\"([^\"]+)\"").find(it)?.groupValues?.get(1),
        )
    }

    fun folded(s: String): String = fold(s)

    // Letters and digits only, bracketed parts dropped.
    private fun saidOfPlainName(s: String): String =
        folded(s).replace(Regex("\\s*[(\\[].*?[)\\]]"), "").filter { it.isLetterOrDigit() }

    // As above, but falls back to the whole name when the brackets held everything.
    private fun deezerOrThrowPlainName(s: String): String =
        folded(s).replace(Regex("\\s*[(\\[].*?[)\\]]"), "").filter { it.isLetterOrDigit() }
            .ifEmpty { folded(s).filter { it.isLetterOrDigit() } }

    /**
     * Matches only when the property attribute comes before content.
     */
    private fun squareImageAtMeta(html: String, name: String): String? =
        Regex("<meta[^>]+property=\"$name\"[^>]+content=\"([^\"]+)\"")
            .find(html)?.groupValues?.get(1)

    /**
     * For example, "Guns N’ Roses & Friends" becomes "guns-n-roses-and-friends".
     */
    private fun slugOf(s: String): String =
        s.lowercase().replace(Regex("[’']"), "").replace("&", "and")
            .replace(Regex("[^a-z0-9]+"), "-").trim('-')

    /**
     * Reads the first "k":"value" pair from raw JSON text without parsing it, and gives null when
     * the pair is absent.
     */
    private fun currentField(play: String, k: String): String? =
        Regex("\"$k\":\"([^\"]*)\"").find(play)?.groupValues?.get(1)

    // Cover art from the iTunes search for a matching song or album, scaled up to 1200px;
    // null when nothing matches.
    internal fun itunesOrThrow(title: String, artist: String, record: Boolean): String? {
        // Letters and digits only, bracketed parts dropped; falls back to the whole name
        // when the brackets held everything.
        fun plainName(s: String): String =
            folded(s).replace(Regex("\\s*[(\\[].*?[)\\]]"), "").filter { it.isLetterOrDigit() }
                .ifEmpty { folded(s).filter { it.isLetterOrDigit() } }

        val term = urlEncode("$artist $title")
        // Searches albums when record is true and songs otherwise, with at most 8 results.
        val o = JSONObject(get("https://itunes.apple.com/search?term=$term&entity="
            + (if (record) "album" else "song") + "&limit=8"))
        val results = o.optJSONArray("results") ?: return null
        // Takes the first result, in API order, whose artist matches and whose title is a prefix
        // of the wanted title or the reverse. Its artworkUrl100, such as ".../100x100bb.jpg", is
        // rewritten to ".../1200x1200bb.jpg".
        return (0 until results.length()).map { results.getJSONObject(it) }.firstOrNull { r ->
            val t = plainName(r.optString(if (record) "collectionName" else "trackName"))
            // An empty wanted title rejects every result, since an empty prefix would match
            // anything.
            val wt = plainName(title)
            creditMatches(r.optString("artistName"), artist) { plainName(it) } && wt.isNotEmpty()
                && (t.startsWith(wt) || wt.startsWith(t))
        }?.optString("artworkUrl100")?.takeIf { it.isNotEmpty() }
            ?.replace(Regex("/\\d+x\\d+[a-z-]*\\.(jpg|png)$"), "/1200x1200bb.$1")
    }

    private fun yoursLower(it: Yours): String = it.artist.lowercase()

    private fun outThisFridayGroup(it: MatchResult): String = it.groupValues[1]

    private fun nprPair(it: MatchResult): Pair<String, String> = it.groupValues[1] to it.groupValues[2]

    private fun nprPairNested(it: MatchResult): Pair<String, String> = it.groupValues[1] to it.groupValues[2]

    // "Artist, “Title”" in the plain text of a matched block.
    private fun faderMatch(m: MatchResult): MatchResult? =
        Regex("^(.{1,80}?),\\s*[\u201C\"](.{1,100})[\u201D\"]$").find(plain(m.groupValues[1]))

    // Later entries get earlier times, a minute apart, so the order is kept.
    private fun faderPick(i: Item, n: Int, m: MatchResult): Pick =
        Pick(false, m.groupValues[2], m.groupValues[1], "the fader", "", i.link, i.at - 60000L * n, null)

    /**
     * Title comes from group 3, artist from group 1 and link from group 2. The time stays 0 until
     * bandcampColumnShift sets it, and the match's start offset travels with the pick.
     */
    private fun bandcampColumnFirst(m: MatchResult): Pair<Pick, Int> =
        Pick(true, plain(m.groupValues[3]), plain(m.groupValues[1]), "bandcamp daily", "",
            m.groupValues[2], 0L, null) to m.range.first

    /**
     * Same as the first column, but with the flag set to false.
     */
    private fun bandcampColumnSecond(m: MatchResult): Pair<Pick, Int> =
        Pick(false, plain(m.groupValues[3]), plain(m.groupValues[1]), "bandcamp daily", "",
            m.groupValues[2], 0L, null) to m.range.first

    // Dated by order: each later pick a minute before the one above it.
    private fun bandcampColumnShift(at: Long, n: Int, pair: Pair<Pick, Int>): Pick {
        // Only the Pick is used and the offset is ignored; with n = 2 the time becomes at minus
        // 120000 ms.
        val (p) = pair
        return p.copy(at = at - 60000L * n)
    }

    /**
     * Picks whose artist is blank fail this test.
     */
    private fun bandcampColumnNotBlank(it: Pick): Boolean = it.artist.isNotBlank()
}
