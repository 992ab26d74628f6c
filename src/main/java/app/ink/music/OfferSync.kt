/*
 * Polls the server's saved queue in an endless loop and stores it as SyncHub.theirs when newer.
 */
package app.ink.music

import kotlinx.coroutines.delay

/**
 * Offers the server's saved queue when it is newer than the offer already held.
 * Checked every five minutes.
 */
internal class OfferSync {
    suspend fun run() {
        while (true) {
            // With no current offer the threshold is 0, so any positive timestamp wins, and a null
            // queue leaves theirs unchanged.
            Server.savedQueue()?.let { q -> if (q.at > (SyncHub.theirs.value?.at ?: 0L)) SyncHub.theirs.value = Continue.Offer("your server", q.songs, q.index, q.position, playing = false, at = q.at) }
            delay(300_000)
        }
    }
}
