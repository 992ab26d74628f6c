/*
 * After thirty seconds, clears the hand-off and republishes only if no newer hand-off replaced it.
 */
package app.ink.music

import kotlinx.coroutines.delay

internal suspend fun SyncHub.expireHandTo(at: Long) {
    delay(30_000L)
    if (handTo?.second == at) { handTo = null; publish() }
}
