/*
 * Compares two picks by score, swapping arguments so larger scores sort first.
 */
package app.ink.music

import kotlin.comparisons.compareValues

// online picks, highest score first
class RadioOnlineComparator<T> : Comparator<RadioOnlinePick> {
    override fun compare(a: RadioOnlinePick, b: RadioOnlinePick) = compareValues(b.score, a.score)
}
