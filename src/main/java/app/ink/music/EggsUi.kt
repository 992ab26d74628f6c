/*
 * Draws a small pixel heart that pulses when tapped and, after seven quick taps, releases floating
 * hearts. Each tap stamps beeting, which restarts the pulse coroutine whose scale the canvas
 * reads. Bursts add time stamps to golden, and a second coroutine advances now and drops stamps
 * over two seconds old.
 */
package app.ink.music

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlin.math.sin

/** A warm gold. */
val GOLD = Color(0xFFE8B830)

/**
 * The heart in the toolbar. Tapped, it beats: two quick beats and a rest, four
 * times over. Tapped seven times in quick succession, a stream of hearts floats
 * up from it and fades away.
 */
@Composable
fun InkHeart(colour :Color) {
  val scale = remember { Animatable(1f) }
  var taps by remember { mutableIntStateOf(0) }
  var last by remember { mutableLongStateOf(0L) }
  val golden = remember { mutableStateListOf<Long>() }
  var beeting by remember { mutableLongStateOf(0L) }
  // Keyed on the latest tap time, so each tap cancels any beat in progress and starts the four
  // pulses over.
  LaunchedEffect(beeting) {
    if (beeting == 0L) return@LaunchedEffect           // never tapped yet
    repeat(4) {                                        // four double beats, each followed by a rest
      scale.animateTo(1.35f, tween(90))
      scale.animateTo(1f, tween(110))
      scale.animateTo(1.2f, tween(80))                 // the second beat of the pair
      scale.animateTo(1f, tween(140))
      delay(420)
    }
  }
  var now by remember { mutableLongStateOf(0L) }
  // Loops while stamps remain, and any change in their count restarts it. The ninth stamp is t +
  // 880, so the stream ends at t + 2880.
  LaunchedEffect(golden.size) {
    while (golden.isNotEmpty()) {
      now = System.currentTimeMillis()
      golden.removeAll { now - it > 2000 }
      delay(16)
    }
  }
  Canvas(
    Modifier.size(10.5.dp, 9.dp).clickable(interactionSource = remember { MutableInteractionSource() }, null) {
      val t = System.currentTimeMillis()
      taps = if (t - last < 600) taps + 1 else 1       // the mashing has to be frantic
      last = t
      beeting = t
      if (taps >= 7) {
        taps = 0
        repeat(9) { golden += t + it * 110 }            // nine floating hearts, staggered
      }
    }) {
    val unit = size.width / 7
    val b = scale.value
    // Shifts the origin so scaling stays centred: at b = 1.35 the heart starts 0.175 of the width
    // left and up.
    val o = Offset(size.width * (1 - b) / 2, size.height * (1 - b) / 2)
    heart(o, unit * b, colour)
    golden.forEach { t ->
      val p = ((now - t) / 2000f).coerceIn(0f, 1f)  // two seconds, the whole climb
      // Staggered stamps lie in the future at first, giving p = 0, so they wait unseen.
      if (p <= 0f) return@forEach
      val sway = sin((t % 1000) / 1000f * 6.28f + p * 9f) * size.width * .9f
      // The stamp modulo 3 picks a size of 0.6, 0.8 or 1.0 cells, and alpha falls from 1 to 0 as
      // the heart climbs up to 22 canvas heights.
      heart(Offset(sway, -p * size.height * 22f), unit * (.6f + (t % 3) * .2f), colour.copy(1f - p))
    }
  }
}

/**
 * Each '#' in HEART becomes a filled square of side cell, with the column index giving x and the
 * row index giving y from at.
 */
fun DrawScope.heart(at :Offset, cell :Float, colour :Color) {
  HEART.forEachIndexed { y, row ->
    row.forEachIndexed { x, px ->
      if (px == '#') drawRect(colour, Offset(at.x + x * cell, at.y + y * cell), Size(cell, cell))
    }
  }
}
