/*
 * Adapts a per-album content-type function to lookup by index into items.
 */
package app.ink.music

internal class FindTabAlbumContentType(
    private val contentType: (Album) -> Any?,
    private val items: List<Album>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
