/*
 * Fades and grows content into view once, driving alpha and scale from one remembered animation
 * value.
 */
package app.ink.music

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer

val RAIL  = 0f


/** Animates from 0 to 1 once on first composition and applies it through a graphics layer. */
@Composable
private fun Modifier.rising(@Suppress("UNUSED_PARAMETER") order: Int): Modifier {
  val shown = remember { Animatable(0f) }
  // Keyed on Unit, so the animation runs once per entry into composition.
  LaunchedEffect(Unit) { shown.animateTo(1f, tween(260, easing = Motion.expo)) }
  return graphicsLayer {
    // Scale tracks progress linearly: at k = 0.5 it is 0.95, reaching 1.0 at k = 1.
    val k = shown.value; alpha = k; scaleX = 0.90f + 0.10f * k; scaleY = 0.90f + 0.10f * k
  }
}
