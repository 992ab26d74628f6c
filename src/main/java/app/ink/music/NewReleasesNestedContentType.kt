/*
 * Looks up the nested item at an index and returns its content type.
 */
package app.ink.music

private class NewReleasesNestedContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
