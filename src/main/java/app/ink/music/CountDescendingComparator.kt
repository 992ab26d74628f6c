/*
 * Orders song count entries so that higher counts come first.
 */
package app.ink.music

class CountDescendingComparator<T> : Comparator<Map.Entry<Song, Int>> {
    override fun compare(a: Map.Entry<Song, Int>, b: Map.Entry<Song, Int>): Int = compareValues(b.value, a.value)
}
