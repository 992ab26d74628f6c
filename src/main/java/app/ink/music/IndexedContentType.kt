/*
 * Returns null for every valid index; an out-of-range index throws.
 */
package app.ink.music

private class IndexedContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
