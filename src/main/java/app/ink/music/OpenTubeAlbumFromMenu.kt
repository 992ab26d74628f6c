/*
 * Opens the Tube page for t, the same as OpenTubeAlbum does.
 */
package app.ink.music

internal class OpenTubeAlbumFromMenu(private val open: (Page) -> Unit, private val t: TubeAlbum) :
    () -> Unit by { open(Page.Tube(t)) }
