/*
 * Index-based adapter for an album content-type function, whose result may be null.
 */
package app.ink.music

/**
 * Resolves the content type for a position from the album at it.
 */
internal class RecordContentTypeAt(private val contentType: (Album) -> Any?, private val items: List<Album>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
