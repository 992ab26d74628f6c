/*
 * Adapts a per-TubeAlbum content-type function to lookup by index into items.
 */
package app.ink.music

internal class FindTabTubeContentType(
    private val contentType: (TubeAlbum) -> Any?,
    private val items: List<TubeAlbum>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
