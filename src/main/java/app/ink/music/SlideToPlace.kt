package app.ink.music

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState

/** Animates `left` from 1 down to 0. */
internal suspend fun slideToPlace(left: MutableFloatState) =
    animate(1f, 0f, animationSpec = tween(260, easing = Motion.expo)) { v, _ -> left.floatValue = v }
