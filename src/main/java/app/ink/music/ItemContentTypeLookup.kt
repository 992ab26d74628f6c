/*
 * Adapts an item-based content-type function to an index-based lookup for grids.
 */
package app.ink.music

class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
