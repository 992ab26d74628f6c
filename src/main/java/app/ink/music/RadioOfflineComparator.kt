/*
 * Compares item and score pairs with arguments swapped, so scores descend.
 */
package app.ink.music

import kotlin.comparisons.compareValues

// highest score first
class RadioOfflineComparator<T> : Comparator<Pair<T, Double>> {
    override fun compare(a: Pair<T, Double>, b: Pair<T, Double>) = compareValues(b.second, a.second)
}
