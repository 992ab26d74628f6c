/*
 * While casting, moves the shown position forward every half second and stops when casting ends.
 */
package app.ink.music

import kotlinx.coroutines.delay

// While casting, keep the shown position moving from the last known cast position.
internal suspend fun pauseHere() {
    while (Player.casting) {
        // With castPos 60000 and 1500 ms since castAt it shows 61500; a paused cast leaves it
        // alone.
        if (Player.castMoving) Player.position.value = Player.castPos + (SystemClock.elapsedRealtime() - Player.castAt)
        delay(500)
    }
}
