/*
 * Keeps the callback and album together, so a click passes the album's Tube page to onOpen.
 */
package app.ink.music

/** `clickable { onOpen(Page.Tube(album)) }` — opens the album's page. */
private class TubeAlbumClick(private val onOpen: (Page) -> Unit, private val album: TubeAlbum) : () -> Unit {
    override fun invoke() { onOpen(Page.Tube(album)) }
}
