/*
 * Orders keyed song and score entries by score alone.
 */
package app.ink.music

import kotlin.comparisons.compareValues

private class EntryScoreComparator : Comparator<Map.Entry<String, Pair<Song, Float>>> {
    /**
     * Swapped arguments put higher scores first.
     */
    override fun compare(x: Map.Entry<String, Pair<Song, Float>>, y: Map.Entry<String, Pair<Song, Float>>) =
        compareValues(y.value.second, x.value.second)
}
