/*
 * Suspending helper that moves one row's slide offset in response to whether a row is lifted.
 */
package app.ink.music

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/**
 * Glides a row to its shift while another row is lifted, and snaps it back
 * to rest once nothing is lifted.
 */
suspend fun animateQueueSlide(lifted: Int?, aside: Animatable<Float, AnimationVector1D>, shift: Float) {
    // Snapping rather than animating puts rows back at zero at once when the lift ends.
    if (lifted == null) return aside.snapTo(0f)
    aside.animateTo(shift, tween(260, easing = Motion.expo))
}
