/*
 * Builds a lazy list key from the index and the song there.
 */
package app.ink.music

class FindTabItemKey4(
    private val key: (index: Int, Song) -> Any,
    private val items: List<Song>
) :
    (Int) -> Any {

    override fun invoke(index: Int) = key(index, items[index])
}
