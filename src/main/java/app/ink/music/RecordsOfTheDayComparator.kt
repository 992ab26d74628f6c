/*
 * Orders groups of picks by the caller's comparator first, and breaks ties by each group's newest
 * pick time so that fresher groups come first.
 */
package app.ink.music

/**
 * "Records of the Day" sorting: the caller's order stays primary; ties fall back to the
 * most recent pick in each group, newest first.
 */
class RecordsOfTheDayComparator<T>(private val thisComparator: Comparator<in T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val firstCompare = thisComparator.compare(a, b)
        return when {
            firstCompare != 0 -> firstCompare
            else -> {
                // Each element is cast to a non-empty list of picks. The fold keeps the largest
                // at, so times 3, 9 and 5 give 9.
                val freshB = (b as List<Curation.Pick>).fold(b.first().at) { newest, pick -> if (newest < pick.at) pick.at else newest }
                val freshA = (a as List<Curation.Pick>).fold(a.first().at) { newest, pick -> if (newest < pick.at) pick.at else newest }
                // Passing b before a puts the later time first.
                compareValues(freshB, freshA)
            }
        }
    }
}
