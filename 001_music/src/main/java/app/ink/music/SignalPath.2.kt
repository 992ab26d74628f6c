/*
 * Lays out a full-screen panel that traces the heard signal through its steps and then shows a
 * verdict on whether it is exact. Everything shown comes from `rememberSignal(h)`: its headline
 * word, ordered label/value steps, per-label actions and verdict text. One shared `travel` value
 * moves from 0 to the step count and drives each row's brightness and connector fill. The verdict
 * column waits about as long as that travel before easing in, and it stays hidden while any step
 * is still labelled "asking".
 */
package app.ink.music

import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Shows what the heard signal went through: each step with its value, revealed
 * in turn along a drawn rule, and the closing verdict.
 */
@Composable
fun SignalPath(h: Heard?, onClose: () -> Unit) {
    // Every part of the panel reads from this one value, so a new `h` re-derives the word, steps,
    // actions and verdict together.
    val sg = rememberSignal(h)
    // The empty click handler with no indication absorbs taps on the backdrop, so they do nothing
    // visible.
    Column(Modifier.fillMaxSize().background(Ink.black)
        .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}) {
        Close(onClose)
        Row(Modifier.fillMaxSize().padding(start = SIDE, top = 16.dp, end = SIDE), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f).widthIn(max = 720.dp).fillMaxHeight()
                .verticalScroll(rememberScrollState()).padding(bottom = 40.dp)) {
                BasicText("WHAT YOU HEAR", style = headline(64.sp))
                Spacer(Modifier.height(8.dp))
                BasicText(sg.word, style = pixel(16.sp, if (sg.lossless) Ink.ink else Ink.mid))
                Spacer(Modifier.height(32.dp))

                // Milliseconds given to each step of travel; the verdict delay uses the same
                // figure so the two stay in step.
                val per = 160
                // the rule draws itself down, then each fact lights up as the
                // travelling point passes it
                val travel = remember { Animatable(0f) }
                // This restarts whenever the step count changes and carries on from the current
                // position. For example, 5 steps from 0 take 160 × 5 = 800 ms. Growing from 5 to 7
                // with travel at 5 takes 160 × 2 = 320 ms. The result is never shorter than 320
                // ms.
                LaunchedEffect(sg.steps.size) {
                    travel.animateTo(sg.steps.size.toFloat(),
                        tween((per * (sg.steps.size - travel.value)).toInt().coerceAtLeast(per * 2),
                            easing = FastOutSlowInEasing))
                }
                Column(Modifier.animateContentSize(animationSpec = tween(520, easing = Motion.expo))) {
                    sg.steps.forEachIndexed { i, (label, value) ->
                        key(label) {
                            // each fact's hold engages as the travelling point reaches it
                            val p = (travel.value - i).coerceIn(0f, 1f)
                            // Smoothstep of how far the point has passed this row. For example, p
                            // = 0.25 gives 0.156 and p = 0.5 gives 0.5, so brightening starts
                            // slowly and finishes gently.
                            val reached = p * p * (3 - 2 * p)
                            // Because the row is keyed by label, this entrance state belongs to
                            // the label. A changed value keeps it, while a newly added label
                            // starts at 0 and eases in.
                            val appear = remember { Animatable(0f) }
                            LaunchedEffect(Unit) {
                                appear.animateTo(1f, tween(520, easing = Motion.expo))
                            }
                            Column(Modifier.graphicsLayer {
                                // a new fact eases in; older ones hold still
                                translationY = 18f * (1f - appear.value)
                                alpha = appear.value
                            }) {
                                // This is the connector above every row but the first. Its fill
                                // runs from 0 when travel is i − 1 to full when travel is i − 0.5.
                                // The line therefore completes just before the row itself starts
                                // to light.
                                if (i > 0) Box(Modifier.padding(start = 3.dp).width(1.dp).height(16.dp)
                                    .background(Ink.line)) {
                                    Box(Modifier.fillMaxWidth()
                                        .fillMaxHeight(((travel.value - i + 1) * 2).coerceIn(0f, 1f))
                                        .background(Ink.ink)) }
                                Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.Top) {
                                    // The value's alpha goes from 0.35 to 1 as `reached` goes from
                                    // 0 to 1. An "asking" row stays dim at 0.35, and its label
                                    // text is left blank.
                                    val lit = Ink.ink.copy(alpha = if (label == "asking") 0.35f else 0.35f + 0.65f * reached)
                                    BasicText(if (label == "asking") "" else label,
                                        modifier = Modifier.width(160.dp).padding(top = 2.dp),
                                        style = pixel(12.sp, Ink.mid.copy(alpha = Ink.mid.alpha * (0.5f + 0.5f * reached))))
                                    Column(Modifier.weight(1f)) {
                                        // a value settles like a line changing, not a swap
                                        Crossfade(value, animationSpec = tween(520), label = "value") { v ->
                                            BasicText(v, style = TextStyle(color = lit, fontSize = 18.sp,
                                                fontFamily = FontFamily.Serif, fontStyle = FontStyle.Italic))
                                        }
                                        // Only labels that have an entry in `acts` get the small
                                        // action word under their value.
                                        sg.acts[label]?.let { (word, act) ->
                                            Word(word, pixel(12.sp, Ink.mid), Modifier.padding(top = 3.dp), 8.dp, act)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.width(64.dp))
            // The verdict is only shown once the steps have finished drawing.
            Column(Modifier.width(380.dp).padding(top = 120.dp)) {
                val arrived = remember { Animatable(0f) }
                // This is keyed on step count like `travel`, so a change in the number of steps
                // starts the wait again.
                LaunchedEffect(sg.steps.size) {
                    // wait for the rule to finish drawing, then ease the verdict in
                    delay(per.toLong() * sg.steps.size)
                    arrived.animateTo(1f, tween(520, easing = Motion.expo)) }
                // The verdict is hidden while any step is still "asking" and whenever its text is
                // empty. The space is still kept by the fixed-width column.
                if (sg.verdict.isNotEmpty() && sg.steps.none { it.first == "asking" }) Column(
                    Modifier.graphicsLayer {
                        translationY = 18f * (1f - arrived.value)
                        alpha = arrived.value
                    }
                ) {
                    BasicText("EXACT?", style = headline(36.sp))
                    Spacer(Modifier.height(10.dp))
                    // The reading settles like the lines above it, not a swap.
                    Crossfade(sg.verdict, animationSpec = tween(520), label = "verdict") {
                        BasicText(it, style = pixel(12.sp, Ink.mid)) }
                }
            }
        }
    }
}
