/*
 * Adapts a per-item content-type function to index lookups, and the type may be null.
 */
package app.ink.music

private class OnTheAirItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
