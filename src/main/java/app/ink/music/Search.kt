/*
 * Folds typed text and candidate fields into one shared form, scores how well each field answers a
 * query, and sorts result lists by that score. best folds the query once and hands it to the
 * multi-field rank, which folds each field through the single-field rank. The single-field rank
 * expects its query already folded, so callers must fold first. online, enough, plain and tubeId
 * tidy or vet what was typed before it is sent out.
 */
package app.ink.music

/**
 * How we match what you typed to what we have. Matching is on folded text: the platform
 * fold, "&" read as "and", apostrophes dropped, one space where the punctuation was.
 */
object Search {

    private val apart = Regex("[^\\p{L}\\p{N}]+")

    /** Folded text: the platform fold, then punctuation and spacing flattened. */
    fun fold(s: String): String =
        app.ink.music.fold(s)
            .replace("&", " and ")
            .replace("'", "")
            .replace("’", "")
            .replace(apart, " ")
            .trim()

    /**
     * How well [text] answers [q] (q already folded, text folded here): 0 starts with,
     * 1 starts a word, 2 anywhere (queries of three or more), 3 every word of a
     * multi-word query starts a word, or the text without spaces starts with the query
     * without spaces; null not at all.
     */
    fun rank(text: String, q: String): Int? {
        // An empty query would start every text, so it matches nothing instead.
        if (q.isEmpty()) return null
        val t = fold(text)
        return when {
            // Example with text "abba gold": query "abba" scores 0, "gold" 1, "old" 2 and "gold
            // abba" 3.
            t.startsWith(q) -> 0
            " $t".contains(" $q") -> 1
            q.length >= 3 && t.contains(q) -> 2
            // Every word of the query starts some word of the text, in any order.
            q.contains(' ') && words(q).all { " $t".contains(" $it") } -> 3
            // Spacing ignored on both sides.
            q.length >= 3 && t.replace(" ", "").startsWith(q.replace(" ", "")) -> 3
            else -> null
        }
    }

    /**
     * The best ranking over several fields, each field's rank pushed back by its position.
     * When no single field answers, a multi-word query whose words are spread over the
     * fields still ranks, below any single-field hit.
     */
    fun rank(q: String, vararg fields: String): Int? {
        if (q.isEmpty()) return null
        // A field's rank is raised by its position, so with fields title and artist, a
        // start-of-artist hit (0+1) ties a title word-start hit (1+0).
        fields.withIndex().mapNotNull { (i, f) -> rank(f, q)?.plus(i) }.minOrNull()?.let { return it }
        if (!q.contains(' ')) return null
        val all = " " + fields.joinToString(" ") { fold(it) }
        // Single-field scores reach at most 3 + (size - 1), so 4 + size always sorts below them.
        return if (words(q).all { all.contains(" $it") }) 4 + fields.size else null
    }

    private fun words(q: String): List<String> = q.split(' ').filter { it.isNotEmpty() }

    /** The query as sent out: trimmed, with every run of whitespace made one space. */
    fun online(typed: String): String = typed.trim().replace(Regex("\\s+"), " ")

    /**
     * Whether a query is long enough to be worth sending: two characters not counting
     * spaces, or a single character from U+2E80 up (CJK and beyond).
     */
    fun enough(typed: String): Boolean {
        val t = online(typed).replace(" ", "")
        // "ab" passes; a lone "a" does not.
        return t.length >= 2 || t.any { it.code >= 0x2E80 }
    }

    // Everything but letters, digits, apostrophes and "&" becomes a space.
    private val attic = Regex("[^\\p{L}\\p{N}'’&]+")
    fun plain(typed: String): String = online(typed.replace(attic, " "))

    /**
     * The YouTube video ID if the typed thing is one, either the eleven characters bare or
     * bracketed inside a longer text. A shape check only: a bare word counts only if it has
     * a digit, "-" or "_", or mixes upper and lower case past the first letter.
     */
    fun tubeId(typed: String): String? {
        val t = typed.trim()
        // The bracketed form is accepted without the shape check below.
        Regex("\\[([A-Za-z0-9_-]{11})]").find(t)?.let { return it.groupValues[1] }
        if (!t.matches(Regex("[A-Za-z0-9_-]{11}"))) return null
        val looks =
            t.any { it.isDigit() || it == '-' || it == '_' } ||
                (t.drop(1).any { it.isUpperCase() } && t.any { it.isLowerCase() })
        return if (looks) t else null
    }

    /** The results in relevance order, ties keeping the order they came in. */
    fun <T> best(typed: String, found: List<T>, vararg fields: (T) -> String): List<T> {
        val q = fold(typed)
        // With nothing to match on, the list comes back in its original order.
        if (q.isEmpty()) return found
        return found
            .withIndex()
            .sortedBy { (i, x) -> (rank(q, *fields.map { it(x) }.toTypedArray()) ?: 99).toLong() * found.size + i }
            .map { it.value }
    }
}
