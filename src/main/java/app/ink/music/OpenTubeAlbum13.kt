/*
 * Zero-argument callback that opens the Tube page for the captured album.
 */
package app.ink.music

private class OpenTubeAlbum13(private val open: (Page) -> Unit, private val album: TubeAlbum) : () -> Unit { override fun invoke() = open(Page.Tube(album)) }
