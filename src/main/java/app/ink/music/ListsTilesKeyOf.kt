/*
 * Adapts a per-item key function to grid indexes by looking up items[index].
 */
package app.ink.music

class ListsTilesKeyOf(
    private val key: (@kotlin.UnsafeVariance ListItem) -> Any,
    private val items: List<@kotlin.UnsafeVariance ListItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
