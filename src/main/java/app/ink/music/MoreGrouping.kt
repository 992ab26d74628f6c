/*
 * Groups string triples by first element; each grouping operation such as eachCount iterates the
 * source anew.
 */
package app.ink.music

internal class MoreGrouping(private val source: Iterable<Triple<String, String, String>>) : Grouping<Triple<String, String, String>, String> {

override fun sourceIterator(): Iterator<Triple<String, String, String>> = source.iterator()

override fun keyOf(element: Triple<String, String, String>): String = element.first

}
