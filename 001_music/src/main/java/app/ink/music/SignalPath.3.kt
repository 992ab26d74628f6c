/*
 * Draws a full-width black band that moves a marker through an ordered list of named stages, then
 * reveals a closing verdict. One Animatable holds the marker position in step units. Every
 * brightness, fill fraction, pulse and the verdict's fade is derived from that value during
 * composition, so the whole band stays in step with it. Stages, labels, actions and the verdict
 * come from the object rememberSignal returns, and when its step count changes the marker resumes
 * from where it is.
 */
package app.ink.music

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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Renders the band for h and passes onClose to the close arrow; taps anywhere else on the band do
 * nothing.
 */
@Composable
fun SignalBand(h: Heard?, onClose: () -> Unit, modifier: Modifier = Modifier) {
    val sg = rememberSignal(h)
    val steps = sg.steps
    // Milliseconds the marker spends per step.
    val per = 140
    // The marker travels across the steps; each line fills as it advances, and the verdict
    // fades in once it arrives.
    val advance = remember { Animatable(0f) }
    // Keyed on the step count, so a newly added step restarts the animation from the marker's
    // current value. Duration is per milliseconds for each step left, but never less than two
    // steps' worth: 5 steps from 0 take 700 ms, while from 4.0 they would take 140 ms, raised to
    // 280.
    LaunchedEffect(steps.size) {
        advance.animateTo(steps.size.toFloat(), tween((per * (steps.size - advance.value)).toInt().coerceAtLeast(per * 2), easing = FastOutSlowInEasing))
    }
    val span = steps.size
    // Stays zero until the marker is within half a step of the end, then rises to 1 on arrival: at
    // advance 4.75 of 5 steps, (-0.25 + 0.5) * 2 = 0.5.
    val arrived = ((advance.value - span) + 0.5f).coerceIn(0f, 1f) * 2f   // verdict snaps in on arrival
    val col = 300.dp
    // Which waypoint the signal is at right now (marker between head and head+1). Its dot pulses
    // to read as "processing this" - the rest light steady as the marker passes them.
    val head = advance.value.toInt().coerceIn(0, steps.size)
    // One physical pixel expressed in dp, so the rules stay hairline at any density.
    val hair = with(LocalDensity.current) { 1.toDp() }
    // Shared pulse amplitude that swings between 0.35 and 0.8 every 1.4 s; only the dot at the
    // current head uses it.
    val breathe = rememberInfiniteTransition(label = "pulse").animateFloat(0.35f, 0.8f, infiniteRepeatable(tween(1400, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "breath")
    val noRipple = remember { MutableInteractionSource() }
    // An empty click handler with no indication, so taps on the band are consumed.
    Column(modifier.fillMaxWidth().background(Ink.black).clickable(noRipple, null) {}.padding(start = SIDE, top = 14.dp, end = SIDE, bottom = 28.dp)) {
        Box(Modifier.fillMaxWidth().height(hair).background(Ink.line))
        Spacer(Modifier.height(16.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
            BasicText("WHAT YOU HEAR", style = headline(26.sp))
            Spacer(Modifier.width(18.dp))
            // The quality word is drawn in full ink when lossless and in mid grey otherwise.
            BasicText(text = sg.word, style = pixel(13.sp, if (sg.lossless) Ink.ink else Ink.mid), modifier = Modifier.padding(bottom = 3.dp))
            Spacer(Modifier.weight(1f))
            CloseArrow(onClose = onClose)
        }
        Spacer(Modifier.height(20.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // Keying by stage name ties each stage's crossfade state to that name, so inserting or
            // reordering stages does not hand one stage's state to another.
            steps.forEachIndexed { i, s ->
                key(s.first) {
                    // This waypoint's own progress: 0 dark, easing to full brightness as the marker
                    // crosses it - the dot and text brighten together, then hold.
                    val u = (advance.value - i).coerceIn(0f, 1f)
                    // Smoothstep of u, so brightness eases in and out: u 0.5 gives k 0.5, and u
                    // 0.25 gives about 0.16.
                    val k = u * u * (3 - 2 * u)
                    // A stage that is still asking stays at 0.35 alpha whatever the marker does;
                    // the others rise to full opacity as k reaches 1.
                    val rv = Ink.ink.copy(alpha = if (s.first == "asking") 0.35f else 0.35f + 0.65f * k)
                    Column(Modifier.weight(1f).padding(end = 18.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Dot(lerp(Ink.dim, Ink.ink, k), if (i == head) breathe.value else 0f)
                            // The connector starts filling only once the marker is 0.2 past this
                            // dot and is full at i + 1.2, so it completes just after the next dot
                            // begins to light.
                            Box(Modifier.weight(1f).padding(start = 8.dp).height(hair).background(Ink.line)) { Box(Modifier.fillMaxWidth((advance.value - i - 0.2f).coerceIn(0f, 1f)).fillMaxHeight().background(Ink.ink)) }
                        }
                        Spacer(Modifier.height(12.dp))
                        // The label's alpha scales the mid colour's own alpha from half to full
                        // with k; an asking stage shows no label.
                        BasicText(text = if (s.first == "asking") "" else s.first, style = pixel(11.sp, Ink.mid.copy(alpha = Ink.mid.alpha * (0.5f + 0.5f * k))))
                        Spacer(Modifier.height(6.dp))
                        // Each stage's value crossfades when it changes.
                        androidx.compose.animation.Crossfade(targetState = s.second, animationSpec = androidx.compose.animation.core.tween(520), label = "value") { v -> BasicText(text = v, style = TextStyle(fontFamily = Italic, fontSize = 20.sp, fontWeight = FontWeight.Light, color = rv)) }
                        // The action offered for this stage, if there is one.
                        sg.acts[s.first]?.let { (txt, act) -> Word(txt, pixel(12.sp, Ink.mid), Modifier.padding(top = 4.dp), 6.dp, act) }
                    }
                }
            }
            val verdict = sg.verdict
            // The verdict column keeps a fixed width while the stages split the remaining width
            // equally; it slides in from 16 px to the left as arrived fades it in.
            Column(Modifier.width(col).graphicsLayer { alpha = arrived; translationX = (1f - arrived) * -16f }) {
                // This dot pulses only when the marker's whole-step position equals the step
                // count, that is, on arrival.
                Dot(Ink.ink, if (head == steps.size) breathe.value else 0f)
                Spacer(Modifier.height(10.dp))
                if (verdict.isNotEmpty()) {
                    // The verdict shows only once no step is still asking.
                    if (steps.none { it.first == "asking" }) {
                    BasicText("EXACT?", style = headline(20.sp))
                    Spacer(Modifier.height(6.dp))
                    androidx.compose.animation.Crossfade(targetState = verdict, animationSpec = androidx.compose.animation.core.tween(520), label = "verdict") { v -> BasicText(text = v, style = pixel(12.5.sp, Ink.mid), overflow = TextOverflow.Ellipsis, maxLines = 3) }
                    }
                }
            }
        }
    }
}
