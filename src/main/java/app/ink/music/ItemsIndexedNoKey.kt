/*
 * Content-type lambda for indexed song rows that always yields null, after indexing items at that
 * position.
 */
package app.ink.music

/** Content type for each row: none, though the item is still looked up. */
private class ItemsIndexedNoKey(private val items: List<IndexedValue<Song>>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
