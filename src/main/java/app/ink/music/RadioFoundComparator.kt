/*
 * Sorts pairs of an item and its tempo reading against one fixed target.
 */
package app.ink.music

import kotlin.comparisons.compareValues

// orders found songs by how far their tempo is from the target tempo, nearest first
class RadioFoundComparator<T>(private val tempo: Double) : Comparator<Pair<T, Tempos.Read>> {
    /**
     * Only each reading's bpm is used, and equal distances compare as zero.
     */
    override fun compare(a: Pair<T, Tempos.Read>, b: Pair<T, Tempos.Read>) =
        compareValues(Tempos.apart(a.second.bpm, tempo), Tempos.apart(b.second.bpm, tempo))
}
