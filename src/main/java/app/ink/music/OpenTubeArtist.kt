/*
 * Opens the artist page with both the artist's name and id.
 */
package app.ink.music

class OpenTubeArtist internal constructor(
    val open: (Page) -> Unit,
    val a: TubeArtist,
) : () -> Unit {
    override fun invoke() {
        open(Page.Artist(a.name, a.id))
    }
}
