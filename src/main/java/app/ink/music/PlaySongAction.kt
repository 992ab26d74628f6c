/*
 * No-argument callback that starts the player on shown at index.
 */
package app.ink.music

private class PlaySongAction(private val shown: List<Song>, private val index: Int) : () -> Unit {
    override fun invoke() = Player.play(shown, index)
}
