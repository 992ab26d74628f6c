/*
 * Click action that plays the tube songs, starting at index i.
 */
package app.ink.music

class PlayTubeSong internal constructor(
    val tubeSongs: List<Song>,
    val i: Int,
) : () -> Unit {
    override fun invoke() {
        Player.play(tubeSongs, i)
    }
}
