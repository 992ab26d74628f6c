/*
 * Orders string-to-count map entries by count, descending, by swapping the arguments to
 * compareValues.
 */
package app.ink.music

import kotlin.comparisons.compareValues

// suggestions, highest count first
class RadioSuggestedComparator<T> : Comparator<Map.Entry<String, Long>> {
    override fun compare(a: Map.Entry<String, Long>, b: Map.Entry<String, Long>) = compareValues(b.value, a.value)
}
