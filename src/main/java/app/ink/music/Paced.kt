/*
 * Waits out whatever is left of the frame budget after the callback runs: at fps 30 the budget is
 * 33 ms, so a 10 ms frame then waits 23 ms.
 */
package app.ink.music

import androidx.compose.runtime.withFrameMillis
import kotlinx.coroutines.delay

/**
 * Runs `onFrame` on the next frame, then waits so that frames come at most `fps` times per
 * second.
 */
suspend fun <R> paced(fps: Int, onFrame: (Long) -> R): R {
    val t0 = System.nanoTime()
    val r = withFrameMillis(onFrame)
    val left = 1000L / fps - (System.nanoTime() - t0) / 1_000_000
    if (left > 0) delay(left)
    return r
}
