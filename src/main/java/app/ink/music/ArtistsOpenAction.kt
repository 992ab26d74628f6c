/*
 * Callback that opens one artist of the artists grid.
 */
package app.ink.music

internal class ArtistsOpenAction(
    private val open: (ArtistEntry) -> Unit,
    private val artist: ArtistEntry
) : () -> Unit {

    override fun invoke() {
        open(artist)
    }
}
