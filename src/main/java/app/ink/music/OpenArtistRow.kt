/*
 * Row click that opens the artist page for this entry's name.
 */
package app.ink.music

class OpenArtistRow internal constructor(
    val open: (Page) -> Unit,
    val a: ArtistEntry,
) : () -> Unit {
    override fun invoke() {
        open(Page.Artist(a.name))
    }
}
