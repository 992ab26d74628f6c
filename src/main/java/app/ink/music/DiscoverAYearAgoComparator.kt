/*
 * Singleton comparator for map entries that group listening records under keys of any type.
 */
package app.ink.music

import java.util.Comparator

// Orders entries by their total listening time, longest first.
data object DiscoverAYearAgoComparator :
    Comparator<Map.Entry<*, Iterable<History.Heard>>> by compareByDescending<Map.Entry<*, Iterable<History.Heard>>>({
        /**
         * An entry with no records sums to zero.
         */
        it.value.sumOf { heard -> heard.ms }
    })
