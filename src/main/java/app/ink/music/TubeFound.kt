package app.ink.music

/** Search results, grouped by kind. */
data class TubeFound(
    val songs: List<Song> = emptyList(),
    val albums: List<TubeAlbum> = emptyList(),
    val artists: List<TubeArtist> = emptyList(),
    val lists: List<TubeAlbum> = emptyList(),
)
