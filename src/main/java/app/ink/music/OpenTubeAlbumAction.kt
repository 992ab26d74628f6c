/*
 * No-argument callback opening a tube page for the whole album.
 */
package app.ink.music

private class OpenTubeAlbumAction(private val open: (Page) -> Unit, private val album: TubeAlbum) : () -> Unit {
    override fun invoke() = open(Page.Tube(album))
}
