/*
 * Behaves like ItemKeyAt: applies key to the item at the given index.
 */
package app.ink.music

internal class ItemKeyAt2(private val key: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = key(items[index])
}
