/*
 * Orders Cool entries by score, highest first.
 */
package app.ink.music

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Highest score first. */
class CoolByScoreDescending<T> : Comparator<CoolLists.Cool> {
    /**
     * Swapped arguments reverse the ascending order of compareValues.
     */
    override fun compare(a: CoolLists.Cool, b: CoolLists.Cool): Int = compareValues(b.score, a.score)
}
