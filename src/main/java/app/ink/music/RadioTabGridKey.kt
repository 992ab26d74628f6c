/*
 * Content-type callback for the mixtape grid, giving every tile the same null type.
 */
package app.ink.music

/** Content type of each mixtape tile; always null. */
class RadioTabGridKey(
    private val items: List<Pair<Song, String>>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
