/*
 * Compares song and score pairs by their score only.
 */
package app.ink.music

import kotlin.comparisons.compareValues

/** Highest score first. */
private class PairScoreComparator : Comparator<Pair<Song, Float>> {
    /**
     * Equal scores return zero.
     */
    override fun compare(a: Pair<Song, Float>, b: Pair<Song, Float>) =
        compareValues(b.second, a.second)
}
