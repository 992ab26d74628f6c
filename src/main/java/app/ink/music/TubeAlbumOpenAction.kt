/*
 * Turns one album into a no-argument callback that opens its Tube page.
 */
package app.ink.music

private class TubeAlbumOpenAction(
    private val open: (Page) -> Unit,
    private val t: TubeAlbum
) : () -> Unit {

    override fun invoke() {
        open(Page.Tube(t))
    }
}
