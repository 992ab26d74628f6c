/*
 * Fades an item in after a delay that grows with its index.
 */
package app.ink.music

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlin.math.min
import kotlinx.coroutines.delay

internal suspend fun showDropWord(i: Int, shown: Animatable<Float, AnimationVector1D>) {
    // Capped at 12 steps: index 5 waits 150 ms, and index 20 waits 360 ms.
    delay(min(i, 12).toLong() * 30)
    shown.animateTo(1f, tween(260, easing = Motion.expo))
}
