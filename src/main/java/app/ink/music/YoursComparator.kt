/*
 * Sorts Yours entries by plays, highest first, by comparing b before a.
 */
package app.ink.music

class YoursComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as Curation.Yours).plays, (a as Curation.Yours).plays)
}
