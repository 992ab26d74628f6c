/*
 * Orders aired plays by each station's position in a given list.
 */
package app.ink.music

/** Stations in the listed order; ones the list missed all rank as 99, after the listed ones. */
internal class AiredStationComparator(private val order: List<String>) : Comparator<Curation.Aired> {
    override fun compare(a: Curation.Aired, b: Curation.Aired): Int {
        val i = order.indexOf(a.station); val j = order.indexOf(b.station)
        // With order [x, y], y ranks 1 and an unlisted station 99, so y comes first; two unlisted
        // stations compare equal.
        return compareValues(if (i < 0) 99 else i, if (j < 0) 99 else j)
    }
}
