/*
 * Turns one album into a no-argument callback that opens its Tube page.
 */
package app.ink.music

private class TubeAlbumOpenAction2(
    private val open: (Page) -> Unit,
    private val r: TubeAlbum
) : () -> Unit {

    override fun invoke() {
        open(Page.Tube(r))
    }
}
