/*
 * Orders picks descending by at: the larger at sorts first.
 */
package app.ink.music

import java.util.Comparator

private class CurationPicksComparator : Comparator<Curation.Pick> {
    override fun compare(a: Curation.Pick, b: Curation.Pick): Int = b.at.compareTo(a.at)
}
