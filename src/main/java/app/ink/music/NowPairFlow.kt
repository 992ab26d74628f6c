/*
 * Builds a pair-emitting flow over a Now flow, routing each collection through a NowPairCollector.
 */
package app.ink.music

import kotlinx.coroutines.flow.FlowCollector

internal class NowPairFlow(private val source: kotlinx.coroutines.flow.Flow<Player.Now?>) : kotlinx.coroutines.flow.Flow<Pair<String?, Boolean?>> {
    override suspend fun collect(collector: FlowCollector<Pair<String?, Boolean?>>) {
        // Nothing runs until collect is called, and each collector subscribes to the source
        // separately.
        source.collect(NowPairCollector(collector))
    }
}
