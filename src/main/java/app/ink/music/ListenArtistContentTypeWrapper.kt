/*
 * Wraps a per-item content-type function as an index lookup over items.
 */
package app.ink.music

class ListenArtistContentTypeWrapper(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
