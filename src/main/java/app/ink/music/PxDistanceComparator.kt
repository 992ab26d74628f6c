/*
 * Sorts pixel sizes by closeness to px, so 630 and 650 tie for 640.
 */
package app.ink.music

import kotlin.math.abs

private class PxDistanceComparator(private val px: Int) : Comparator<Int> {
    override fun compare(a: Int, b: Int) =
        kotlin.comparisons.compareValues(abs(a - px), abs(b - px))
}
