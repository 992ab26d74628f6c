/*
 * Converts each Player.Now emission into a nullable pair before handing it to the wrapped
 * collector.
 */
package app.ink.music

import kotlinx.coroutines.flow.FlowCollector

/** Passes each Now downstream as its (song id, playing) pair. */
internal class NowPairCollector(private val downstream: FlowCollector<Pair<String?, Boolean?>>) : FlowCollector<Player.Now?> {
    override suspend fun emit(value: Player.Now?) {
        // A null Now gives (null, null); a Now without a song gives a null id.
        downstream.emit(Pair(value?.song?.id, value?.playing))
    }
}
