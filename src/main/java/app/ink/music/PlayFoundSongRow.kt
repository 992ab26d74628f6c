/*
 * Row click that plays the found songs, starting at index i.
 */
package app.ink.music

class PlayFoundSongRow internal constructor(
    val foundSongs: List<Song>,
    val i: Int,
) : () -> Unit {
    override fun invoke() {
        Player.play(foundSongs, i)
    }
}
