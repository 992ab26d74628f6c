/*
 * Announces an MPRIS Volume property change for each collected value, without reading the value
 * itself.
 */
package app.ink.music

import kotlinx.coroutines.flow.FlowCollector

internal object VolumeChangeCollector : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        LinuxNowPlaying.changed(
            "org.mpris.MediaPlayer2.Player",
            "Volume",
        )
    }
}
