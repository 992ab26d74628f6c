/*
 * Groups History.Heard entries by id, so calls like eachCount tally entries per id.
 */
package app.ink.music

import kotlin.collections.Grouping

class PoolGrouping(private val source: Iterable<History.Heard>) : Grouping<History.Heard, String> { override fun sourceIterator() = source.iterator(); override fun keyOf(element: History.Heard) = element.id }
