/*
 * Orders pick lists by size, descending, so the longest list sorts first.
 */
package app.ink.music

import java.util.Comparator

private class CurationRecordsOfTheDayComparator : Comparator<List<Curation.Pick>> {
    override fun compare(a: List<Curation.Pick>, b: List<Curation.Pick>): Int = b.size.compareTo(a.size)
}
