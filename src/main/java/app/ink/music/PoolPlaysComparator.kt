/*
 * Orders ids by the count stored under "a:" plus the id, most first; a missing count is 0.
 */
package app.ink.music

import kotlin.comparisons.compareValues

class PoolPlaysComparator(private val plays: Map<String, Int>) : Comparator<String> { override fun compare(a: String, b: String) = compareValues(plays["a:$b"] ?: 0, plays["a:$a"] ?: 0) }
