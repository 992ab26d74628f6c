/*
 * Starts playback of songs from position index when called, as a click callback.
 */
package app.ink.music

private class SongsPlayAt(
    private val songs: List<Song>,
    private val index: Int,
) : () -> Unit {
    override fun invoke() =
        Player.play(songs, index)
}
