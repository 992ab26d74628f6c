/*
 * Does the same index lookup as ListItemKey, but returns the item's content type.
 */
package app.ink.music

class ListItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
