/*
 * Orders column pairs by their Int, ascending: a pair with 1 precedes 3.
 */
package app.ink.music

import java.util.Comparator

private class CurationBandcampColumnComparator : Comparator<Pair<Curation.Pick, Int>> {
    override fun compare(a: Pair<Curation.Pick, Int>, b: Pair<Curation.Pick, Int>): Int = a.second.compareTo(b.second)
}
