/*
 * Sorts curated stations by star in descending order by passing b before a.
 */
package app.ink.music

// Starred stations first
class StarSortComparator : Comparator<Stations.Curated> {
    override fun compare(a: Stations.Curated, b: Stations.Curated) = compareValues(b.star, a.star)
}
