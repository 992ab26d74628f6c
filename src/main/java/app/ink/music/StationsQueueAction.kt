/*
 * Plays the shown songs from index i onward, the same as StationsPlayAction.
 */
package app.ink.music

private class StationsQueueAction(
    private val shown: List<Shown>,
    private val i: Int,
) : () -> Unit {
    override operator fun invoke() {
        Player.play(shown.drop(i).map { it.song })
    }
}
