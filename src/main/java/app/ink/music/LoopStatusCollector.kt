/*
 * Announces an MPRIS LoopStatus property change for each collected repeat value, without reading
 * the value.
 */
package app.ink.music

import kotlinx.coroutines.flow.FlowCollector

internal object LoopStatusCollector : FlowCollector<Int> {
    // LoopStatus is derived from the repeat mode.
    override suspend fun emit(value: Int) {
        LinuxNowPlaying.changed(
            "org.mpris.MediaPlayer2.Player",
            "LoopStatus",
        )
    }
}
