/*
 * Row click that plays the Spotify list from i, reading the state's current value when clicked.
 */
package app.ink.music

import androidx.compose.runtime.State

class PlaySpotifyRow internal constructor(
    val i: Int,
    val spotifyDelegate: State<List<Song>>,
) : () -> Unit {
    override fun invoke() {
        Player.play(spotifyDelegate.value, i)
    }
}
