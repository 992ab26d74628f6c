/*
 * Builds a station's menu as two groups of label-action pairs: play from i onward, then keep and
 * copy for x.
 */
package app.ink.music

internal class StationsMenu(
    private val has: Boolean,
    private val shown: List<Shown>,
    private val i: Int,
    private val x: Shown,
) : () -> List<List<Pair<String, () -> Unit>>> {
    /**
     * has only switches the keep label; the action is the same either way.
     */
    override operator fun invoke(): List<List<Pair<String, () -> Unit>>> = listOf(
        listOf("play" to StationsPlayAction(
            shown,
            i
        )),
        listOf(
            (if (has) "let go of it" else "keep as yours") to StationsKeepAction(x),
            "copy stream link" to StationsCopyAction(x)
        )
    )
}
