/*
 * What counts as new music among the releases YouTube Music lists: albums and EPs, not singles,
 * and no reissues, remasters, deluxe or live versions of older records. ordered puts what is left
 * in taste order, keeping the list's own order among equals.
 */
package app.ink.music

object NewOut {
    /** Titles of records that came out before, again. */
    private val AGAIN = Regex(
        "(?i)\\b(re-?issue|re-?master(ed)?|deluxe|expanded|anniversary|edition|live (at|from|in)|" +
            "greatest hits|best of|anthology|re-?recorded|[a-z]+'s version)\\b")

    /** Whether a release of [kind] ("Album", "EP", "Single"…) titled [title] is new music to show. */
    fun kept(title: String, kind: String): Boolean =
        !kind.trim().equals("single", ignoreCase = true) && !AGAIN.containsMatchIn(title)

    /** Nearest to taste first, by [near] of each one's artist; ties keep their order. */
    fun <T> ordered(xs: List<T>, artist: (T) -> String, near: (String) -> Double): List<T> =
        xs.sortedByDescending { near(artist(it)) }
}
