/*
 * Orders pairs by whether their numeric second value is positive, and compares b's flag with a's
 * so that positives come first.
 */
package app.ink.music

import kotlin.comparisons.compareValues

/** Entries with a positive count come first. */
class ArtistPageItems6Comparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val bx = (b as Pair<*, *>).second
        val ax = (a as Pair<*, *>).second
        return compareValues((bx as Number).toInt() > 0, (ax as Number).toInt() > 0)
    }
}
