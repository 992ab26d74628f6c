/*
 * Binds a fixed list so keys are asked by index alone; bad indexes throw.
 */
package app.ink.music

/** Lazy-list key for an index, built from the index and the item at it. */
private class IndexedKey(private val key: (Int, Any?) -> Any, private val items: List<Any?>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
