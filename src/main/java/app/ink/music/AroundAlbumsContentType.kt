/*
 * Turns an index into the content type of the item at it.
 */
package app.ink.music

private class AroundAlbumsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
