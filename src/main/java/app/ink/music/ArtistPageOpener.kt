/*
 * Calling it sends open a Page.Artist built from a's name.
 */
package app.ink.music

/**
 * Opens an artist's page.
 */
private class ArtistPageOpener(
    private val open: (Page) -> Unit,
    private val a: ArtistEntry,
) : () -> Unit {
    override fun invoke() {
        open(Page.Artist(a.name))
    }
}
