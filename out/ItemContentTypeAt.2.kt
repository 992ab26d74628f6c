/*
 * Reads the list given at construction, so an index past its end throws IndexOutOfBoundsException.
 */
package app.ink.music

// Maps a list index to the content type of the item at that index for LazyList `items`.
internal class ItemContentTypeAt(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
