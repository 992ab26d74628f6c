/*
 * Zero-argument callback that hands the captured album to open.
 */
package app.ink.music

internal class ListenPageOpenAlbum11(private val open: (TubeAlbum) -> Unit, private val album: TubeAlbum) : () -> Unit {
    override fun invoke() = open(album)
}
