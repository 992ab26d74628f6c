/*
 * Fades a value in to 1 from whatever it currently holds, as nothing resets it first.
 */
package app.ink.music

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** Animates the held value up to 1 over 150 ms. */
internal suspend fun fadeUp(t: Animatable<Float, AnimationVector1D>) {
    t.animateTo(1f, tween(150, easing = Motion.expo))
}
