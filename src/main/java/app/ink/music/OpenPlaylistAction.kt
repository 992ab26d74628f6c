/*
 * Wraps opening the list page for p's id and name as a no-argument callable.
 */
package app.ink.music

private class OpenPlaylistAction(private val open: (Page) -> Unit, private val p: Server.Playlist) :
    () -> Unit by { open(Page.List(p.id, p.name)) }
