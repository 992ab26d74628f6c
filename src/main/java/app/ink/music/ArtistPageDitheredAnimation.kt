/*
 * Raises shown to 1 once frames are loaded, and returns early while frames is null or shown is
 * already full.
 */
package app.ink.music

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap

private suspend fun animateShown(
    shown: Animatable<Float, AnimationVector1D>,
    frames: State<List<ImageBitmap>?>,
) {
    if (frames.value == null || shown.value >= 1f) return
    // When Moves.less is set, the animation is skipped; otherwise a 450 ms eased tween runs.
    if (Moves.less.value) shown.snapTo(1f)
    else shown.animateTo(1f, tween(450, easing = Motion.expo))
}
