/*
 * Wraps heard entries as a Grouping keyed by id, so grouping operations can count or fold the
 * entries for each id.
 */
package app.ink.music

class HeardGrouping(private val source: Iterable<History.Heard>) : Grouping<History.Heard, String> {
    override fun sourceIterator(): Iterator<History.Heard> = source.iterator()
    override fun keyOf(element: History.Heard): String = element.id
}
