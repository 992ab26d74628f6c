/*
 * Collects distinct (song id, playing) pairs from Player.now and keeps the latest playing flag in
 * was.
 */
package app.ink.music

import kotlinx.coroutines.flow.distinctUntilChanged

/** Follows the now-playing song and play state, reacting only when either changes. */
internal suspend fun watchNow() {
    var first = true
    var was = false
    NowPairFlow(Player.now)
        .distinctUntilChanged()
        .collect {
            // The first pair only seeds was, and a null playing flag counts as false.
            if (first) { first = false; was = it.second == true; return@collect }
            was = it.second == true
        }
}
