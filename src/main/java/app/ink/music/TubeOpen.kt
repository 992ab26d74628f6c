/*
 * Click callback that opens a Tube page carrying the whole TubeAlbum r.
 */
package app.ink.music

internal class TubeOpen(private val open: (Page) -> Unit, private val r: TubeAlbum) : () -> Unit {

    override fun invoke() = open(Page.Tube(r))
}
