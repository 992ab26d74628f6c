/*
 * Maps a grid index to the content type of the artist at that position.
 */
package app.ink.music

internal class ArtistsContentType(
    private val contentType: (ArtistEntry) -> String,
    private val items: List<ArtistEntry>
) : (Int) -> Any {
    override operator fun invoke(i: Int): Any = contentType(items[i])
}
