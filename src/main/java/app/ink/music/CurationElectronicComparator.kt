/*
 * Orders picks descending by at, since b is compared to a.
 */
package app.ink.music

import java.util.Comparator

private class CurationElectronicComparator : Comparator<Curation.Pick> {
    override fun compare(a: Curation.Pick, b: Curation.Pick): Int = b.at.compareTo(a.at)
}
