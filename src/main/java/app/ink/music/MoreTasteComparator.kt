/*
 * Orders pairs by the taste of their second value, highest first.
 */
package app.ink.music

internal class MoreTasteComparator(private val taste: Taste) : Comparator<Pair<*, String>> {

override fun compare(a: Pair<*, String>, b: Pair<*, String>): Int = compareValues(taste.of(b.second), taste.of(a.second))

}
