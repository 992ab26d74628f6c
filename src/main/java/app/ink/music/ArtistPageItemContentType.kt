/*
 * Adapts a per-item content-type function to index form via items[index]; out-of-range indexes
 * throw.
 */
package app.ink.music

private class ArtistPageItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int) = contentType(items[index])

}
