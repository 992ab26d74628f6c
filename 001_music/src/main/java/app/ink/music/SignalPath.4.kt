/*
 * Draws a vertical timeline of the steps that rememberSignal derives from the heard item,
 * revealing them in turn with a single animated travel value. Travel runs from 0 to the step
 * count. Each step takes its dot colour, text opacity and connector fill from how far travel has
 * passed its index, and the whole-number part of travel picks which dot pulses. When travel nears
 * the end, a closing row fades in with the verdict. When steps are added, the animation continues
 * from wherever travel already is instead of starting over.
 */
package app.ink.music

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws the signal column: the title row, the heard word, the animated list of steps
// with their dots and labels, and the closing verdict.
@Composable
fun SignalColumn(h: Heard?, onClose: () -> Unit, modifier: Modifier = Modifier) {
  val sg = rememberSignal(h)
  val steps = sg.steps
  val per = 140
  val travel = remember { Animatable(0f) }
  // Keyed on the step count, so it restarts whenever steps are added or removed, continuing from
  // the current travel value. The duration is 140 ms per remaining step with a 280 ms floor: going
  // from 0 to 5 steps takes 700 ms, and adding one step at the end still takes 280 ms.
  LaunchedEffect(steps.size) {
    travel.animateTo(
      steps.size.toFloat(),
      tween((per * (steps.size - travel.value)).toInt().coerceAtLeast(per * 2), easing = FastOutSlowInEasing),
    )
  }
  // Climbs from 0 to 1 over the last half step. With 5 steps, travel 4.5 gives 0, 4.75 gives 0.5
  // and 5 gives 1.
  val arrived = (travel.value - steps.size + 0.5f).coerceIn(0f, 1f) * 2f
  // Index of the step being approached. It equals steps.size once travel finishes, which moves the
  // pulse to the closing dot.
  val head = travel.value.toInt().coerceIn(0, steps.size)
  // One physical pixel expressed in dp, used as the width of the connector hairline.
  val px1 = with(LocalDensity.current) { 1.toDp() }
  val breath by rememberInfiniteTransition("pulse").animateFloat(
    0.35f,
    0.8f,
    infiniteRepeatable(tween(1400, easing = FastOutSlowInEasing), RepeatMode.Reverse),
    "breath",
  )

  Column(
    modifier.fillMaxSize().background(Ink.black)
      // consumes clicks without any visual feedback
      .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {})
      .verticalScroll(rememberScrollState())
      .padding(top = 6.dp, bottom = 24.dp)
  ) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
      BasicText("WHAT YOU HEAR", style = headline(20.sp))
      Spacer(Modifier.weight(1f))
      Pixel(OPEN_UP, "roll it back up", Ink.ink, Modifier.offset(x = 8.dp), onClick = onClose)
    }
    BasicText(sg.word, style = pixel(13.sp, if (sg.lossless) Ink.ink else Ink.mid))
    Spacer(Modifier.height(20.dp))

    // Keying by label ties each step's composition state, such as its Crossfade, to the label
    // rather than to the position when the list changes.
    steps.forEachIndexed { i, (label, value) ->
      key(label) {
        // smoothstep of how far the travel has passed this step
        val reached = (travel.value - i).coerceIn(0f, 1f).let { it * it * (3 - 2 * it) }
        // An "asking" step stays at the base alpha no matter how far travel has gone.
        val lit = Ink.ink.copy(alpha = if (label == "asking") 0.35f else 0.35f + 0.65f * reached)
        // Min intrinsic height lets the dot column's fillMaxHeight stretch to the text column's
        // height, so the connector spans the whole step.
        Row(Modifier.height(IntrinsicSize.Min)) {
          Column(Modifier.width(5.dp).fillMaxHeight(), horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.height(4.dp))
            Dot(lerp(Ink.dim, Ink.ink, reached), if (i == head) breath else 0f)
            Box(Modifier.padding(top = 6.dp).width(px1).weight(1f).background(Ink.line)) {
              // The fill starts only 0.2 after travel reaches this step. For example, travel 2.7
              // fills step 2's connector to half.
              Box(
                Modifier.fillMaxWidth()
                  .fillMaxHeight((travel.value - i - 0.2f).coerceIn(0f, 1f))
                  .background(Ink.ink)
              )
            }
          }
          Spacer(Modifier.width(14.dp))
          Column(Modifier.weight(1f).padding(bottom = 16.dp)) {
            // An "asking" step shows an empty label, and other labels brighten from half to full
            // alpha as the step is reached.
            BasicText(
              if (label == "asking") "" else label,
              style = pixel(11.sp, Ink.mid.copy(alpha = Ink.mid.alpha * (0.5f + 0.5f * reached))),
            )
            Spacer(Modifier.height(4.dp))
            // Fades between texts when a step's value changes in place under the same label.
            Crossfade(value, animationSpec = tween(520), label = "value") { v ->
              BasicText(v, style = pixel(14.sp, lit))
            }
            // Only labels that have an entry in acts get the extra Word line beneath the value.
            sg.acts[label]?.let { (word, act) ->
              Word(word, pixel(12.sp, Ink.mid), Modifier.padding(top = 4.dp), 6.dp, act)
            }
          }
        }
      }
    }

    Row(Modifier.graphicsLayer { alpha = arrived.coerceAtMost(1f) }) {
      Column(Modifier.width(5.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(Modifier.height(4.dp))
        // Pulses only after travel has finished, when head equals steps.size.
        Dot(Ink.ink, if (head == steps.size) breath else 0f)
      }
      Spacer(Modifier.width(14.dp))
      // The verdict block appears only when the verdict is non-empty and no step is still labelled
      // "asking", so only the dot shows until then.
      if (sg.verdict.isNotEmpty() && steps.none { it.first == "asking" }) {
        Column(Modifier.weight(1f)) {
          BasicText("EXACT?", style = headline(18.sp))
          Spacer(Modifier.height(6.dp))
          Crossfade(sg.verdict, animationSpec = tween(520), label = "verdict") { v ->
            BasicText(v, style = pixel(12.sp, Ink.ink))
          }
        }
      }
    }
  }
}
