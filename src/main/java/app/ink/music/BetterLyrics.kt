/*
 * Fetches word-timed lyrics for a title and artist over HTTP and turns the returned TTML into
 * Timed lines sorted by start time. of builds the query and calls http. On a 200 it passes the
 * JSON's ttml field to parse. Any 4xx gives an empty list, and other codes or exceptions give
 * null. parse first gathers translation and transliteration texts keyed by their for attribute. It
 * then splits each <p> line into timed word parts and attaches those texts through the line's key.
 */
package app.ink.music

import org.json.JSONObject

/**
 * Word-synced + translated lyrics from the Better Lyrics API — TTML with
 * per-word `<span begin/end>` timing, an English `<translation>` block per
 * line (`lrc:key`-linked), and a romanized `<transliteration>`. Keyless.
 */
internal object BetterLyrics {

    data class Timed(
        val at: Long,
        val words: String,
        val parts: List<Pair<Long, String>>,
        val translation: String = "",
        val roman: String = ""
    )

    /** `null` = service unreachable, bad response or non-4xx failure;
     *  empty list = answered "no lyrics". */
    fun of(title: String, artist: String, seconds: Long, agent: String): List<Timed>? {
        val q = buildString {
            append("s=").append(title.enc()).append("&a=").append(artist.enc())
            // A zero or negative duration is left out of the query.
            if (seconds > 0) append("&d=").append(seconds)
        }
        return try {
            val r = http(
                "https://lyrics-api.boidu.dev/getLyrics?$q",
                headers = mapOf("User-Agent" to agent), connectTimeout = 8_000, readTimeout = 10_000
            )
            when (r.code) {
                // A 200 body without ttml gives an empty string through optString, which parse
                // returns as an empty list.
                200 -> parse(JSONObject(r.text).optString("ttml"))
                in 400..499 -> emptyList()   // "no lyrics"
                else -> null
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun String.enc(): String = urlEncode(this)

    // --- minimal regex-based TTML parser ---

    fun parse(ttml: String): List<Timed> {
        if (ttml.isBlank()) return emptyList()
        val out = ArrayList<Timed>()
        // translations & transliterations keyed by lrc:key
        val trans = parseByKey(ttml, "translation")
        val roman = parseByKey(ttml, "transliteration")
        val pRe = Regex("""<p\b([^>]*)>(.*?)</p>""", RegexOption.DOT_MATCHES_ALL)
        val spanRe = Regex("""<span\b([^>]*)>(.*?)</span>""", RegexOption.DOT_MATCHES_ALL)
        for (p in pRe.findAll(ttml)) {
            val attrs = p.groupValues[1]
            // lines without a parseable `begin` are skipped
            val begin = attr(attrs, "begin")?.let { ms(it) } ?: continue
            // A line with no lrc or itunes key gets "". parseByKey only stores non-empty keys, so
            // that line's translation and romanization stay empty.
            val key = Regex("""\b(?:lrc|itunes):key="([^"]*)"""").find(attrs)
                ?.groupValues?.get(1) ?: ""
            val body = p.groupValues[2]
            // Rejoin the literal text between word <span>s onto the previous
            // word. Each span carries its own onset, falling back to the
            // previous word's or the line's.
            val parts = mutableListOf<Pair<Long, String>>()
            var pos = 0
            for (s in spanRe.findAll(body)) {
                // For example, `<span begin="1s">Hi</span> <span begin="1.5s">there</span>` yields
                // parts (1000,"Hi ") and (1500,"there"), and words "Hi there". Text before the
                // first span has no word to join and is dropped.
                val gap = text(body.substring(pos, s.range.first))
                if (gap.isNotEmpty() && parts.isNotEmpty()) {
                    parts[parts.size - 1] = parts.last().let { it.first to (it.second + gap) }
                }
                val w = text(s.groupValues[2])
                val wAt = attr(s.groupValues[1], "begin")?.let { ms(it) }
                    ?: parts.lastOrNull()?.first ?: begin
                if (w.isNotEmpty()) parts.add(wAt to w)
                pos = s.range.last + 1
            }
            // A line with no spans uses its whole body text. Parts are kept only when there are
            // two or more, so a one-word line carries none.
            val words = if (parts.isEmpty()) text(body)
                else parts.joinToString("") { it.second }.trim()
            if (words.isNotBlank()) out.add(
                Timed(begin, words, if (parts.size > 1) parts else emptyList(),
                    trans[key] ?: "", roman[key] ?: "")
            )
        }
        return out.sortedBy { it.at }
    }

    private fun attr(tag: String, name: String): String? =
        Regex("""\b$name="([^"]*)"""").find(tag)?.groupValues?.get(1)

    /**
     * Tags are stripped before entities are decoded, so an escaped &lt; survives as a literal
     * bracket. Whitespace runs collapse to one space, but the ends are not trimmed.
     */
    private fun text(s: String): String =
        s.replace(Regex("<[^>]+>"), "")
            .replace("&amp;", "&").replace("&apos;", "'").replace("&#39;", "'")
            .replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">")
            .replace(Regex("\\s+"), " ")

    /** "38.4s" / "1:02.5" / "62.5" → ms. */
    private fun ms(t: String): Long? {
        val s = t.trim().removeSuffix("s")
        var sec = 0.0
        // Each colon-separated field shifts the total by 60. For example, "1:02.5" gives 1*60+2.5
        // = 62.5, which becomes 62500 ms. Any non-numeric field returns null.
        for (part in s.split(':')) sec = sec * 60 + (part.toDoubleOrNull() ?: return null)
        return (sec * 1000).toLong()
    }

    private fun parseByKey(ttml: String, section: String): Map<String, String> {
        // Only the first block of the section is read.
        val block = Regex("""<$section\b[^>]*>(.*?)</$section>""", RegexOption.DOT_MATCHES_ALL)
            .find(ttml)?.groupValues?.get(1) ?: return emptyMap()
        val re = Regex("""<text\b[^>]*\bfor="([^"]+)"[^>]*>(.*?)</text>""",
            RegexOption.DOT_MATCHES_ALL)
        // If a for key repeats, associate keeps the later text.
        return re.findAll(block).associate { it.groupValues[1] to text(it.groupValues[2]).trim() }
    }
}
