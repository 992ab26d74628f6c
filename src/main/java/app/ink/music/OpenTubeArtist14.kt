/*
 * Callback that opens the Artist page with the captured artist's name and id.
 */
package app.ink.music

private class OpenTubeArtist14(private val open: (Page) -> Unit, private val artist: TubeArtist) : () -> Unit { override fun invoke() = open(Page.Artist(artist.name, artist.id)) }
