/*
 * Callback that opens the artist page from the artist's name and id.
 */
package app.ink.music

private class TubeArtistOpenAction(
    private val open: (Page) -> Unit,
    private val a: TubeArtist
) : () -> Unit {

    override fun invoke() {
        open(Page.Artist(a.name, a.id))
    }
}
