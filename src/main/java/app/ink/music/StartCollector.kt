/*
 * Stamps play and resume times when playback changes, saves the queue and publishes sync state,
 * skipping null tracks and the first emission.
 */
package app.ink.music

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class StartCollector(private val first: Ref.BooleanRef, private val was: Ref.BooleanRef) : FlowCollector<Pair<String?, Boolean>> {
    override suspend fun emit(value: Pair<String?, Boolean>) {
        value.first ?: return
        // The first non-null value only clears the flag, so the initial state is not counted as a
        // start.
        if (first.element) { first.element = false; return }
        SyncHub.playedAt = System.currentTimeMillis()
        // Playback that starts after a pause marks a resume.
        if (Player.now.value?.playing == true && !was.element) SyncHub.resumedAt = SyncHub.playedAt
        // Remembered so the next emission can spot a change from paused to playing.
        was.element = Player.now.value?.playing == true
        Player.now.value?.let { now ->
            Server.saveQueue(Player.queue.value, now.index, Player.position.value)
        }
        SyncHub.publish()
    }
}
