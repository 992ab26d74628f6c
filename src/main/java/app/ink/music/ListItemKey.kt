/*
 * Turns a per-item key function into a per-index one, and an index out of range throws.
 */
package app.ink.music

class ListItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
