/*
 * Turns a shelf tap into a no-argument callback that hands Player the whole list.
 */
package app.ink.music

/**
 * Plays the shelf's [songs], starting at [index].
 */
internal class SongsShelfPlayAction(private val songs: List<Song>, private val index: Int) : () -> Unit {
    override fun invoke() = Player.play(songs, index)
}
