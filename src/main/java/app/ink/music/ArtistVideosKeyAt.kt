/*
 * Turns an item key function into an index one; an out-of-range index throws.
 */
package app.ink.music

private class ArtistVideosKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
