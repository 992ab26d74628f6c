/*
 * Fetches every mood's shelves concurrently, with the semaphore capping how many requests run at
 * once, then joins the results in the order of the moods.
 */
package app.ink.music

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** The mood feeds, fetched in parallel behind the gate; a feed that fails counts as empty. */
internal suspend fun CoroutineScope.foundShelves(
    moods: List<InnerTube.Mood>, gate: Semaphore, yt: InnerTube,
): List<InnerTube.Shelf> = moods.map {
    // Catching here keeps one failed feed from making awaitAll throw and cancel the others.
    async { gate.withPermit { runCatching { yt.mood(it.params) }.getOrDefault(emptyList()) } }
}.awaitAll().flatten()
