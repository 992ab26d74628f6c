/*
 * Each call hands a new Artist page for who to the open callback.
 */
package app.ink.music

// Opens the artist page for `who` by name and id.
internal class ArtistOpen(private val open: (Page) -> Unit, private val who: TubeArtist) : () -> Unit {

    override fun invoke() = open(Page.Artist(who.name, who.id))
}
