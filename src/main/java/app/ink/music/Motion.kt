/*
 * Holds the shared animation settings: an expo-out easing, durations in milliseconds, a stagger
 * delay and a drift distance.
 */
package app.ink.music

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.ui.unit.dp

object Motion {
    val expo = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)
    const val FADE = 150
    const val ENTER = 260
    const val EXIT = 140
    const val STAGGER = 50
    val drift = 20.dp
}
