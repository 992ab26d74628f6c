/*
 * Looks up the item at an index, then applies the item's key function, so a per-item key can serve
 * index-based lazy-list callbacks.
 */
package app.ink.music

/** `key = key(items[i])` — index→item→item-key projections for `item()`/`items()`. */
private class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
