/*
 * Animates a fold progress value toward 1 when the rail state is folded and toward 0 otherwise,
 * over 260 ms with Motion.expo easing.
 */
package app.ink.music

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.State

// 0 = fully unfolded, 1 = fully folded.
fun isRailFolded(rail: State<Boolean>): Boolean {
    return rail.value
}

suspend fun animateRailFold(fold: Animatable<Float, AnimationVector1D>, railFolded: State<Boolean>) {
    fold.animateTo(
        targetValue = if (isRailFolded(railFolded)) 1f else 0f,
        animationSpec = tween(260, easing = Motion.expo)
    )
}
