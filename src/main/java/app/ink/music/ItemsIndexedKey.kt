/*
 * Adapts a two-argument key function to the index-only form by passing it the IndexedValue found
 * at that index.
 */
package app.ink.music

/** Key for each row: the given key function applied to the index and its item. */
private class ItemsIndexedKey(private val key: (Int, Any?) -> Any, private val items: List<IndexedValue<Song>>) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
