/*
 * Runs forever, publishing through SyncHub on a timer gated by the current play state.
 */
package app.ink.music

import kotlinx.coroutines.delay

/**
 * Publishes once shortly after start, then every 15 seconds while something is playing.
 */
internal class PublishLoop {
    suspend fun run() {
        delay(3_000)
        SyncHub.publish()
        while (true) {
            delay(15_000)
            // Player.now is read afresh each tick, so a null Now or a paused player skips that
            // publish.
            if (Player.now.value?.playing == true) SyncHub.publish()
        }
    }
}
