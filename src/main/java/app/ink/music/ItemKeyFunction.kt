/*
 * Turns an item-key function into an index-based one, and index must lie within items.
 */
package app.ink.music

internal class ItemKeyFunction(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
