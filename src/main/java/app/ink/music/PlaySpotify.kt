/*
 * Plays the Spotify list from index i, reading the state's value at click time rather than at
 * construction.
 */
package app.ink.music

import androidx.compose.runtime.State

class PlaySpotify internal constructor(
    val i: Int,
    val spotifyDelegate: State<List<Song>>,
) : () -> Unit {
    override fun invoke() {
        Player.play(spotifyDelegate.value, i)
    }
}
