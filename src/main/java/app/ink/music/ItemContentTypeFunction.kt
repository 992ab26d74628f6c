/*
 * Maps an index to the content type of the item at that index, and an out-of-range index throws.
 */
package app.ink.music

internal class ItemContentTypeFunction(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
