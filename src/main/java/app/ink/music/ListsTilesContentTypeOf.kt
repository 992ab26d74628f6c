/*
 * Adapts a per-item content-type function to grid indexes, and a null result passes through
 * unchanged.
 */
package app.ink.music

class ListsTilesContentTypeOf(
    private val contentType: (@kotlin.UnsafeVariance ListItem) -> Any?,
    private val items: List<@kotlin.UnsafeVariance ListItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
