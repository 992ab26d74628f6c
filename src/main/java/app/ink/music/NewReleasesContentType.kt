/*
 * Turns an item's content type into the index-based callback a lazy grid expects.
 */
package app.ink.music

/** Content type of the item at the given index. */
private class NewReleasesContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
