/*
 * Returns contentType of the item at an index; the result may be null.
 */
package app.ink.music

class ImportItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int) = contentType(items[index])
}
