/*
 * Wraps a navigation callback as a no-argument click handler for one album.
 */
package app.ink.music

/** One tube-album card tap: opens the album's page. */
class OpenTubeAlbum(private val open: (Page) -> Unit, private val album: TubeAlbum) : () -> Unit {
    override fun invoke() = open(Page.Tube(album))
}

/** Opens a cached YouTube album. */
fun openTubeAlbum(open: (Page) -> Unit, t: TubeAlbum): () -> Unit = { open(Page.Tube(t)) }
