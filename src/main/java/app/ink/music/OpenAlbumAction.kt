/*
 * When invoked, opens the album's Page.Tube through the given callback.
 */
package app.ink.music

private class OpenAlbumAction(val open: (Page) -> Unit, val t: TubeAlbum) : () -> Unit {
    override fun invoke() =
        open(Page.Tube(t))
}
