/*
 * Indexes items directly, so an index outside its bounds throws IndexOutOfBoundsException.
 */
package app.ink.music

// Maps a list index to the key of the item at that index for LazyList `items`.
internal class ItemKeyAt(private val key: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = key(items[index])
}
