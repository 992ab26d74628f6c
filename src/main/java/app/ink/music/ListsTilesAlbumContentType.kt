/*
 * Gives each grid index the content type that contentType returns for items[index], including
 * null.
 */
package app.ink.music

class ListsTilesAlbumContentType(
    private val contentType: (@JvmSuppressWildcards Any?) -> Any?,
    private val items: List<@JvmSuppressWildcards Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
