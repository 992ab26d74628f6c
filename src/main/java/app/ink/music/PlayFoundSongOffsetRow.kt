/*
 * Plays found songs at i shifted past first's size; for example, i=2 with first.size=3 plays index
 * 5.
 */
package app.ink.music

class PlayFoundSongOffsetRow internal constructor(
    val foundSongs: List<Song>,
    val i: Int,
    val first: List<Song>,
) : () -> Unit {
    override fun invoke() {
        Player.play(foundSongs, i + first.size)
    }
}
