/*
 * Click callback that plays a record's shown songs from one position.
 */
package app.ink.music

internal class TubeRecordSongAction(
    private val call: List<Song>,
    private val at: Int,
) : () -> Unit {
    override fun invoke() = Player.play(call, at)
}
