/*
 * Immutable bundle for one artist: details, plus top songs, albums, singles, related artists, and
 * featured, which defaults to empty.
 */
package app.ink.music

data class ArtistInfo(
    val id: String, val name: String, val photo: String?, val about: String, val audience: String,
    val top: List<Song>, val albums: List<TubeAlbum>,
    val singles: List<TubeAlbum>, val like: List<TubeArtist>,
    val featured: List<TubeAlbum> = emptyList(),
)
