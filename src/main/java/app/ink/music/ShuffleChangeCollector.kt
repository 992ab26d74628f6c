/*
 * Announces an MPRIS Shuffle property change for each collected flag; the flag itself goes unused.
 */
package app.ink.music

import kotlinx.coroutines.flow.FlowCollector

internal object ShuffleChangeCollector : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        LinuxNowPlaying.changed(
            "org.mpris.MediaPlayer2.Player",
            "Shuffle",
        )
    }
}
