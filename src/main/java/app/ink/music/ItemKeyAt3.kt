/*
 * Another copy of ItemKeyAt's index-to-key lookup over a fixed item list.
 */
package app.ink.music

internal class ItemKeyAt3(private val key: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = key(items[index])
}
