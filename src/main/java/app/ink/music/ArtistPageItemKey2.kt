/*
 * Adapts a per-item key function to index form via items[index]; an out-of-range index throws.
 */
package app.ink.music

private class ArtistPageItemKey2(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int) = key(items[index])

}
