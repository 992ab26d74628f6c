/*
 * Waits for the ready future on the IO dispatcher and stops if it reports false. Otherwise it
 * starts three sibling coroutines and sends each distinct player state to LinuxNowPlaying.show.
 */
package app.ink.music

import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Publishes the player's state over MPRIS once the setup reports ready.
internal suspend fun CoroutineScope.watchNowPlaying(
    ready: CompletableFuture<Boolean>,
    done: () -> Unit,
) {
    // setup failed: nothing to publish
    if (!withContext(Dispatchers.IO) { ready.get() }) return

    launch { watchRepeat() }

    launch { watchShuffle() }

    launch { watchVolume() }

    // Pairs count as equal when the song id, playing flag, duration and onAir all match, so other
    // changes to the state don't republish.
    combine(Player.now, Player.onAir) { n, o -> n to o }
        .distinctUntilChanged { a, b ->
            a.first?.song?.id == b.first?.song?.id && a.first?.playing == b.first?.playing &&
                a.first?.duration == b.first?.duration && a.second == b.second
        }
        .collect { (n, _) ->
            try {
                LinuxNowPlaying.show(n)
            } catch (t: Throwable) {
                // A failing show is only logged, so the collection keeps going for later states.
                Log.d("mpris: $t")
            }
            // This runs for every non-null state, even when show threw.
            if (n != null) done()
        }
}
