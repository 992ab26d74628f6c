/*
 * Builds a radio from the artists SpotifyTaste.near lists, taking Deezer top tracks scaled by list
 * position. For example, the fourth artist (i = 3) keeps 0.7 of each track's weight.
 */
package app.ink.music

/** A radio built from the artists Spotify puts near a taste. */
object SpotifyRadio {

    /**
     * A taste score of 0.8 gives a lean of 0.4.
     */
    private const val LEAN = 0.5

    /** Two top tracks from each of up to six nearby artists, weighted down
     *  by how far along the list the artist sits. */
    fun ear(artist: String, pass: SpotifyCanvas.Pass): List<Similar.Track> =
        SpotifyTaste.near(artist, pass).take(6).flatMapIndexed { i, a ->
            Similar.deezerTop(a, 2).map { it.copy(weight = (1.0 - i * 0.1) * it.weight) }
        }

    /** How much to lean on it: half the artist's taste score. */
    fun lean(artist: String): Double = LEAN * SpotifyTaste.of(artist)
}
