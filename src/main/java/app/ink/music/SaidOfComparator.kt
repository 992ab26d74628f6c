/*
 * Sorts picks by at, newest first, by comparing b before a.
 */
package app.ink.music

class SaidOfComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as Curation.Pick).at, (a as Curation.Pick).at)
}
