/*
 * Plays a heart pulse: swell snaps to 0.85, overshoots to 1.3, then settles at 1 over 400 ms,
 * while rise runs from 0 to 1 over 600 ms.
 */
package app.ink.music

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * coroutineScope returns only after both launched animations finish.
 */
suspend fun heartPulse(swell: Animatable<Float, AnimationVector1D>, rise: Animatable<Float, AnimationVector1D>) = coroutineScope {
    launch { swell.snapTo(0.85f); swell.animateTo(1.3f, tween(140, easing = Motion.expo)); swell.animateTo(1f, tween(260, easing = Motion.expo)) }
    launch { rise.snapTo(0f); rise.animateTo(1f, tween(600, easing = Motion.expo)) }
}
