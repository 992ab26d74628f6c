/*
 * Reports a null content type for each index of the song list.
 */
package app.ink.music

class FindTabItemType2(
    private val items: List<Song>
) :
    (Int) -> Any? {

    // Items carry no content type; the lookup still runs.
    override fun invoke(index: Int): Any? = items[index].let { null }
}
