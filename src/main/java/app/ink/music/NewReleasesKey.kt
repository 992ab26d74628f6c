/*
 * Adapts an item-based key function to the index-based form a lazy grid asks for.
 */
package app.ink.music

/** Per-item key: the caller's key of the item at the given index. */
private class NewReleasesKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
