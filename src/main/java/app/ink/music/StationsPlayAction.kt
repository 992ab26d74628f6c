/*
 * Starts playback of the shown stations from position i onward.
 */
package app.ink.music

internal class StationsPlayAction(
    private val shown: List<Shown>,
    private val i: Int,
) : () -> Unit {
    override operator fun invoke() {
        Player.play(shown.drop(i).map { it.song })
    }
}
