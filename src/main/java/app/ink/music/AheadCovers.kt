/*
 * Finds the songs queued just after and before the one playing and fetches their covers ahead of
 * time. Work repeats only when their album ids change, and collectLatest cancels an unfinished
 * fetch when they do.
 */
package app.ink.music

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

// Loads the cover art of the songs right before and after the one playing,
// skipping stations.
suspend fun ahead() = combine(Player.now, Player.queue) { now, queue ->
    if (now != null)
        // The next song comes first, so its cover is fetched first; getOrNull drops a missing
        // neighbour at either end of the queue.
        listOfNotNull(queue.getOrNull(now.index + 1), queue.getOrNull(now.index - 1))
    else emptyList()
}.distinctUntilChanged { a, b -> a.map { it.albumId } == b.map { it.albumId } }
    .collectLatest { near ->
        near.filter { !it.station }.forEach { s ->
            runCatching {
                Covers.of(s, 1200)
                // Tube songs also get a 640 px cover.
                if (s.tube) Covers.of(s, 640)
            }
        }
    }
