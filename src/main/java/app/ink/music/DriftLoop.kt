/*
 * Drives a shared offset state from a paced frame loop, where each step is scaled by a speed that
 * animates concurrently and the result wraps within one tile.
 */
package app.ink.music

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Eases speed toward the moving state, then advances the offset on each paced frame
// for as long as the text is moving or still coasting to a stop.
internal suspend fun CoroutineScope.driftLoop(
    moving: Boolean,
    speed: Animatable<Float, AnimationVector1D>,
    tile: Float,
    width: FloatArray,
    offset: MutableFloatState,
) {
    // Launched so the easing runs alongside the loop rather than blocking it.
    launch { speed.animateTo(if (moving) 1f else 0f, tween(260, 0, Motion.expo)) }
    var last = -1L
    while (moving || speed.value > 0f) paced(60) { ms ->
        val now = ms * 1_000_000
        // The first frame only records time, avoiding a jump, and a zero tile is skipped because
        // the modulo would yield NaN.
        if (last >= 0 && tile > 0f)
            // For example, 500 ms elapsed with width[0] 220 and speed 1 advances 0.5 × 10 = 5 px.
            offset.floatValue = (offset.floatValue + (now - last) / 1e9f * width[0] / 22f * speed.value) % tile
        last = now
    }
}
