/*
 * Turns artist bio text into liner-note pieces, and fetches or composes that text. find queries
 * Wikipedia and then Last.fm, and appends a "From …" line to what it gets. of later splits that
 * line back off, and scant measures only the body that of returns, so the appended format and of's
 * pattern must stay in step. pullQuote splits a body into a promoted line and the rest. facts
 * builds copy from local counts and names, and the object holds no mutable state.
 */
package app.ink.music

import org.json.JSONObject

/** Liner-note text: finding the pull-quote line, splitting off an attributed source,
 *  judging how much we actually have, looking a bio up online, and composing copy
 *  from the stats the local archive already holds. */
object Bio {

    /** The lead "pull-line": the text's first sentence when it reads like a real
     *  line and the copy runs long past it, else the clause before a colon /
     *  dash / comma where the text breaks cleanly, else null — the whole copy
     *  shows once with nothing promoted.
     *  Returns (quote, remainder): remainder is the rest of the copy with the
     *  quote removed, "" for a one-line "blurb"; quote is null when there's none. */
    fun pullQuote(about: String): Pair<String?, String> {
        /** Where a break character is allowed to fall: not so early the
         *  "phrase" is really just the line starting with it, and not so deep it
         *  isn't pull-quote material anymore. Last such position wins. */
        fun breakAt(text: String, chars: String): Int? =
            text.withIndex().filter { (i, c) -> c in chars && i in 30..140 }.map { it.index }.maxOrNull()

        val text = about.trim()
        if (text.isEmpty()) return Pair(null, text)

        // A real opening quote / hook reads like one sentence, not a paragraph's worth.
        val firstSentenceEnd = Regex("[.!?](?=\\s+[A-Z“\"(])").find(text)?.range?.last ?: (text.length - 1)
        // firstSentenceEnd is the index of the closing punctuation, so the substring keeps it:
        // "Loud. Fast band." gives "Loud.". With no boundary it is the last index, and the whole
        // text counts as the sentence.
        val firstSentence = text.substring(0, firstSentenceEnd + 1).trim()

        // A tiny opener inside a short text promotes the whole text: "Noise rock. From Ohio." has
        // an 11-character first sentence and 22 characters in all, so it returns that text with
        // remainder "".
        if (firstSentence.length < 20 && text.length <= 80) return Pair(text, "")

        // This also catches boundary-free text of 20 to 180 characters, which then becomes the
        // quote with an empty remainder.
        if (firstSentence.length in 20..180) {
            val remainder = text.substring(firstSentenceEnd + 1).trim()
            return Pair(firstSentence, remainder)
        }

        // No usable sentence boundary: take the phrase if one of the allowed
        // break characters appears in a sensible range, trying colons first,
        // then dashes / semicolons, then commas.
        val breakCharIndex = breakAt(text, ":")
            ?: breakAt(text, "—–;")
            ?: breakAt(text, ",")
            ?: return Pair(null, text)
        // The quote keeps its break character, so it ends in ":", "—", ";" or ",".
        val quote = text.substring(0, breakCharIndex + 1).trim()
        val remainder = text.substring(breakCharIndex + 1).trim()
        return Pair(quote, remainder)
    }

    /** Musician words that signal a Wikipedia page is about the act, not a song
     *  or album sharing its name. */
    private val MUSICIAN = Regex(
        "\\b(band|musician|singer|songwriter|rapper|producer|dj|duo|trio|group|" +
            "composer|musical|record producer|vocalist|guitarist|pianist|hip hop|rock|pop|" +
            "electronic|collective|artist)\\b", RegexOption.IGNORE_CASE)

    /** The body text and its "From …" attribution, split out — but only a clean
     *  one at a paragraph start, so prose that merely mentions the phrase mid-text
     *  isn't truncated. (about, null) means the text carries no attribution. */
    fun of(about: String): Pair<String, String?> {
        // The mark must open the text or follow a newline, with only whitespace before it. That is
        // the shape find produces with "\n\nFrom Wikipedia".
        val m = Regex("(?:^|\\n)\\s*From (Wikipedia|Last\\.fm)\\b").find(about)
            ?: return about.trim() to null
        // Anything after the mark is dropped, and the source comes back lowercased as "wikipedia"
        // or "last.fm".
        return about.substring(0, m.range.first).trim() to m.groupValues[1].lowercase()
    }

    /** Text too thin to be worth a liner note. Measured on the body, not the mark:
     *  the attribution line only exists when there IS text, so it says nothing
     *  about how much text. */
    fun scant(about: String): Boolean = of(about).first.length < 80

    /** Find a real bio: Wikipedia first, then Last.fm when a key is given.
     *  Returns the text with its attribution appended; lookup failures count
     *  as nothing found. */
    fun find(name: String, lastFmKey: String): String? {
        // runCatching turns any exception from fetching or parsing into null, so a failed
        // Wikipedia lookup falls through to Last.fm.
        runCatching { wikipedia(name) }.getOrNull()?.let { return "$it\n\nFrom Wikipedia" }
        // An empty key skips Last.fm entirely, and the result is then null unless Wikipedia
        // answered.
        if (lastFmKey.isNotEmpty()) runCatching { lastFm(name, lastFmKey) }.getOrNull()?.let { return "$it\n\nFrom Last.fm" }
        return null
    }

    // A result is the page for THIS name when it matches once case, accents and
    // parentheticals are gone: "THE THE" matches "The The" ("(band)" titles too,
    // the disambiguator carrying the page's actual identity). Anything looser
    // picks up same-named places and history pages.
    private fun plain(s: String) = Curation.folded(s).replace(Regex("\\s*\\(.*?\\)"), "").filter { it.isLetterOrDigit() }

    /** Wikipedia REST search → summary. Search alone ranks popularity above
     *  identity, so the pick filters on two signals the search already carries:
     *  title match AND a musician word in the page description ("American
     *  post-punk band"). The "<name> band"/"<name> musician" queries widen the
     *  pool when the bare name finds no such page; null also drops
     *  disambiguation summaries and extracts under 80 characters. */
    private fun wikipedia(name: String): String? {
        // Search titles go through the same plain() reduction, so both sides of the comparison are
        // normalised identically.
        val want = plain(name)
        // Queries run in order and stop at the first one that yields a matching page. Only the top
        // eight results are inspected, and a response without a "pages" array counts as no match
        // for that query.
        val page = listOf(name, "$name band", "$name musician").firstNotNullOfOrNull { q ->
            val pages = JSONObject(Curation.get("https://en.wikipedia.org/w/rest.php/v1/search/page?q=${urlEncode(q)}&limit=8"))
                .optJSONArray("pages") ?: return@firstNotNullOfOrNull null
            (0 until pages.length()).map { pages.getJSONObject(it) }
                .firstOrNull { plain(it.optString("title")) == want && MUSICIAN.containsMatchIn(it.optString("description")) }
        } ?: return null
        // The chosen page's "key" is URL-encoded into the summary request.
        val summary = JSONObject(Curation.get("https://en.wikipedia.org/api/rest_v1/page/summary/${urlEncode(page.getString("key"))}"))
        if (summary.optString("type") == "disambiguation") return null
        // Uses the same 80-character floor as scant, so a returned bio is never judged scant.
        return summary.optString("extract").trim().takeIf { it.length >= 80 }
    }

    /** Last.fm bios need HTML-stripping and reject the canonical disambiguation
     *  blurb ("…the name of several artists."). Bios under 80 characters are dropped. */
    private fun lastFm(name: String, key: String): String? {
        // autocorrect=0 asks for the name exactly as given, and a response without an "artist"
        // object yields null.
        val artist = JSONObject(Curation.get("https://ws.audioscrobbler.com/2.0/?method=artist.getinfo&artist=${urlEncode(name)}&autocorrect=0&api_key=$key&format=json"))
            .optJSONObject("artist") ?: return null
        val content = artist.optJSONObject("bio")?.optString("content").orEmpty()
        // Everything from the first link tag or the "User-contributed text" notice onward is cut
        // before the remaining tags are stripped.
        val body = content.substringBefore("<a href").substringBefore("User-contributed text").replace(Regex("<[^>]+>"), "").trim()
        // Only the opening 160 characters are scanned, so a long bio that mentions other artists
        // later is not rejected.
        val opening = body.take(160)
        if (Regex("more than one artist|multiple artists|several artists|name of (several|multiple)|there are (two|three|several|many)", RegexOption.IGNORE_CASE).containsMatchIn(opening)) return null
        return body.takeIf { it.length >= 80 }
    }

    /** Liner-note fallback composed from local stats ("Four records and two
     *  singles, picked by …. Fans also like …."). Null when there's nothing to say. */
    fun facts(records: Int, singles: Int, pickedBy: List<String>, like: List<String>, audience: String): String? {
        // count(4, "record") gives "four records", count(12, "single") gives "12 singles", and
        // zero gives null so that part is omitted.
        fun count(n: Int, one: String): String? = when (n) {
            0 -> null
            1 -> "one $one"
            else -> "${words(n)} ${one}s"          // small counts read better as words
        }
        // and(["A", "B", "C"]) gives "A, B and C", a single name is returned as is, and an empty
        // list gives "".
        fun and(xs: List<String>): String = when (xs.size) {
            0, 1 -> xs.joinToString()
            else -> xs.dropLast(1).joinToString(", ") + " and " + xs.last()
        }

        // records=4 and singles=2 give "Four records and two singles", while records=0 and
        // singles=1 give "One single".
        val made = listOfNotNull(count(records, "record"), count(singles, "single")).joinToString(" and ")
            .replaceFirstChar { it.uppercase() }
        val provenance = when {
            // At most three pickers are named here, and likewise three fan-favourite acts below.
            made.isNotEmpty() && pickedBy.isNotEmpty() -> "$made, picked by ${and(pickedBy.take(3))}."
            made.isNotEmpty() -> "$made so far."
            pickedBy.isNotEmpty() -> "Picked by ${and(pickedBy.take(3))}."
            else -> null
        }
        val reach = buildList {
            like.take(3).takeIf { it.isNotEmpty() }?.let { add("Fans also like ${and(it)}.") }
            // "1.2M monthly listeners" becomes "1.2M listen a month.", and any other audience text
            // just gains a full stop.
            audience.trim().takeIf { it.isNotEmpty() }?.let {
                add(it.replace(Regex("(?i)monthly (audience|listeners)"), "listen a month").trim() + ".")
            }
        }.joinToString(" ")
        // With no counts, no names and a blank audience, every part is null or empty, so the
        // result is null rather than "".
        return listOfNotNull(provenance, reach.takeIf { it.isNotEmpty() }).joinToString(" ").ifEmpty { null }
    }

    /** Zero through ten as words, then digits — "four records" beats "4 records". */
    private fun words(n: Int): String =
        listOf("no", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten").getOrElse(n) { n.toString() }
}
