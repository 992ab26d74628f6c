/*
 * Click action that opens the artist page for this entry's name.
 */
package app.ink.music

class OpenArtist internal constructor(
    val open: (Page) -> Unit,
    val a: ArtistEntry,
) : () -> Unit {
    override fun invoke() {
        open(Page.Artist(a.name))
    }
}
