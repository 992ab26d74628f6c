/*
 * Returns a null content type for every index, after reading items at it.
 */
package app.ink.music

class ItemsIndexedContentType(private val items: List<Song>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { null }
}
