/*
 * Orders kind pairs by release count, descending: five releases precede two releases.
 */
package app.ink.music

import java.util.Comparator

private class CurationKindsComparator : Comparator<Pair<String, List<Curation.Release>>> {
    override fun compare(a: Pair<String, List<Curation.Release>>, b: Pair<String, List<Curation.Release>>): Int = b.second.size.compareTo(a.second.size)
}
