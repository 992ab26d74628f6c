/*
 * Eases the lyrics against v by a quarter of it over 780 ms, so v=400 scrolls by -100.
 */
package app.ink.music

import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy

private suspend fun nudgeLyrics(scroll: ScrollState, v: Float) {
    scroll.animateScrollBy(-v * 0.25f, tween(780, easing = Motion.expo))
}
