/*
 * Runs a single background loop that, every three seconds while a station song is playing, decides
 * whether to call Recognize.at and publishes any result to Player.onAir as a heard OnAir.Said. The
 * loop keeps its own tracked song id, next-run time and miss count, and a new station id resets
 * them and waits 20 seconds first. No attempt is made while onAir already holds an unheard entry
 * with an artist.
 */
package app.ink.music

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object AirHeard {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var started = false

    fun start() {
        // A second call after the first does nothing, and the loop never starts when Local.on is
        // true.
        if (started || Local.on) return
        started = true
        scope.launch {
            var trackedId: String? = null
            var nextRun = 0L
            var misses = 0
            val clue = 20_000L
            while (true) {
                delay(3_000L)
                val n = Player.now.value
                val radio = n?.song?.takeIf { it.station && n.playing }
                if (radio == null) {
                    // A paused station song keeps its tracked id, so resuming the same song does
                    // not restart the 20-second wait.
                    if (n?.song?.station != true) trackedId = null
                    continue
                }
                val now = System.currentTimeMillis()
                if (radio.id != trackedId) {
                    trackedId = radio.id
                    nextRun = now + clue
                    misses = 0
                }
                // The station already announces what is playing; no need to listen.
                if (Player.onAir.value?.let { !it.heard && !it.artist.isNullOrBlank() } == true) {
                    nextRun = now + clue
                    misses = 0
                    continue
                }
                if (now < nextRun) continue

                val fix = runCatching { Recognize.at(Player.where(radio), 0.0) }.getOrNull()
                val ended = System.currentTimeMillis()
                // The result is dropped if the song changed while the call ran.
                if (Player.now.value?.song?.id != trackedId) continue
                val after = Player.onAir.value
                if (after?.let { !it.heard && !it.artist.isNullOrBlank() } == true) continue
                val hosted = after?.show ?: after?.takeIf { !it.heard && it.artist == null }?.title
                when {
                    fix != null -> {
                        misses = 0
                        nextRun = ended + 120_000L
                        Player.onAir.value = OnAir.Said(fix.title, fix.artist, heard = true, show = hosted)
                    }
                    else -> {
                        misses++
                        nextRun = ended + if (misses >= 4) 9 * clue else (9 * clue) / 4
                        if (after?.heard == true) {
                            Player.onAir.value = hosted?.let { OnAir.Said(it, null) }
                        }
                    }
                }
            }
        }
    }
}
