/*
 * Plays the mixtape at i with the other mixtapes, read from the State when invoked rather than
 * when built.
 */
package app.ink.music

import androidx.compose.runtime.State

/** Action for the mixtape tile at index i. */
internal class RadioTabSignalAction(
    private val i: Int,
    private val mixtapesDelegate: State<List<Pair<Song, String>>>,
) : () -> Unit {
    override operator fun invoke() {
        // Fails if the list has shrunk to i entries or fewer.
        val (s, said) = mixtapesDelegate.value[i]
        NtsRadio.play(s to said, mixtapesDelegate.value)
    }
}
