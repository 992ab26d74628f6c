/*
 * Builds each lazy list key from the index and the song there.
 */
package app.ink.music

class ItemsIndexedKey(private val key: (Int, Song) -> Any, private val items: List<Song>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
