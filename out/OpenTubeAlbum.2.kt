/*
 * Wraps opening the Tube page for album t as a no-argument callable.
 */
package app.ink.music

private class OpenTubeAlbum(private val open: (Page) -> Unit, private val t: TubeAlbum) :
    () -> Unit by { open(Page.Tube(t)) }
