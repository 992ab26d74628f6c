/*
 * Orders kind pairs by release count, descending: five releases precede two releases.
 */
package app.ink.music

import java.util.Comparator

private class CurationKindsComparator : Comparator<Pair<Curation.Kind, List<Curation.Release>>> {
    override fun compare(a: Pair<Curation.Kind, List<Curation.Release>>, b: Pair<Curation.Kind, List<Curation.Release>>): Int = b.second.size.compareTo(a.second.size)
}
