/*
 * Builds a lazy-list row key from the index and its song.
 */
package app.ink.music

class FindTabKey7(
    private val key: (Int, Song) -> Any,
    private val items: List<Song>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
