/*
 * Sorts map entries by their RadioRankFound score, larger first, by swapping the arguments to
 * compareValues.
 */
package app.ink.music

import kotlin.comparisons.compareValues

// ranked songs, highest score first
class RadioRankComparator<T> : Comparator<Map.Entry<T, RadioRankFound>> {
    override fun compare(a: Map.Entry<T, RadioRankFound>, b: Map.Entry<T, RadioRankFound>) =
        compareValues(b.value.score, a.value.score)
}
