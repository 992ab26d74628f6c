/*
 * Sorts name-to-count entries highest first by count as Int, plus three for keys in loved.
 */
package app.ink.music

import kotlin.comparisons.compareValues

/**
 * For example, an unloved 4 scores 4 and a loved 2 scores 5, so the loved entry comes first.
 */
class PoolScoreComparator(private val loved: Set<String>) : Comparator<Map.Entry<String, Number>> { override fun compare(a: Map.Entry<String, Number>, b: Map.Entry<String, Number>): Int = compareValues(b.value.toInt() + (if (b.key in loved) 3 else 0), a.value.toInt() + (if (a.key in loved) 3 else 0)) }
