/*
 * Adapts an item-based key function to the index-based form that lazy grids take.
 */
package app.ink.music

/** Maps a grid index to the key of the item at that index. */
class ItemKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
