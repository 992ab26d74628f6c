/*
 * Turns audio details into readable values: sent parses a quality string into a Heard, and the
 * private helpers map sample format and output driver names one string at a time.
 */
package app.ink.music

import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateContentSize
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * Parses a quality string such as `flac 24/96` or `mp3 320`. For a lossless codec the last
 * number is the sample rate in kHz; otherwise it is the bit rate. Returns null when nothing
 * matches.
 */
fun sent(quality: String, id: String): Heard? {
    val regex = Regex("^(\\w+)(?:\\s+(?:(\\d+)/)?([\\d.]+))?")
    val m = regex.find(quality.trim().lowercase(Locale.ROOT)) ?: return null
    val codec = m.groupValues[1]
    val lossless = codec in Heard.LOSSLESS
    // For "flac 24/96", group 3 is "96", giving a rate of 96000; "44.1" parses as a float and
    // gives 44100.
    val rate = if (lossless) m.groupValues[3].toFloatOrNull()?.let { (it * 1000).toInt() } ?: 0 else 0
    val bits = m.groupValues[2].toIntOrNull() ?: 0
    // A lossy value with a decimal, such as "320.5", fails toIntOrNull and becomes 0.
    val bitRate = if (lossless) 0 else m.groupValues[3].toIntOrNull() ?: 0
    return Heard(id, codec, bits, rate, 0, bitRate, "", null)
}

/** A sample rate as read: 44100 gives "44.1 khz". */
private fun rateLabel(r: Int) = "${Heard.khz(r)} khz"

/** A channel count as read: 2 gives "stereo", 6 gives "5.1". */
private fun channelLabel(c: Int) = when (c) {
    1 -> "mono"
    2 -> "stereo"
    6 -> "5.1"
    8 -> "7.1"
    else -> "$c channels"
}

/**
 * Turns mpv's sample format name (`s32p`, `floatp`, `s16`) into a readable bit depth label.
 */
private fun bitsOf(format: String): String {
    val f = format.removeSuffix("p")
    return when {
        f == "float" -> "32 bit float"
        f == "double" -> "64 bit float"
        // "s32p" loses the "p" and the leading letter, giving "32 bit".
        f.startsWith("s") || f.startsWith("u") -> f.drop(1).toIntOrNull()?.let { "$it bit" } ?: f
        else -> f
    }
}

/**
 * "s24p" gives 24, and names that don't parse give 0.
 */
private fun depth(format: String): Int {
    val f = format.removeSuffix("p")
    return when {
        f == "float" -> 32
        f == "double" -> 64
        else -> f.drop(1).toIntOrNull() ?: 0
    }
}

/**
 * Names not matched here are returned unchanged.
 */
private fun system(ao: String): String = when {
    ao.startsWith("coreaudio") -> "macos"
    ao == "wasapi" -> "windows"
    ao == "pipewire" -> "pipewire"
    ao == "pulse" -> "pulseaudio"
    ao == "alsa" -> "alsa"
    ao == "null" -> "nothing"
    else -> ao
}

/*
 * Lays out a full-screen panel that traces the heard signal through its steps and then shows a
 * verdict on whether it is exact. Everything shown comes from `rememberSignal(h)`: its headline
 * word, ordered label/value steps, per-label actions and verdict text. One shared `travel` value
 * moves from 0 to the step count and drives each row's brightness and connector fill. The verdict
 * column waits about as long as that travel before easing in, and it stays hidden while any step
 * is still labelled "asking".
 */
/**
 * Shows what the heard signal went through: each step with its value, revealed
 * in turn along a drawn rule, and the closing verdict.
 */
@Composable
fun SignalPath(h: Heard?, onClose: () -> Unit) {
    // Every part of the panel reads from this one value, so a new `h` re-derives the word, steps,
    // actions and verdict together.
    val sg = rememberSignal(h)
    // Milliseconds given to each step of travel; the verdict delay uses the same
    // figure so the two stay in step.
    val per = 160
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

/*
 * Draws a full-width black band that moves a marker through an ordered list of named stages, then
 * reveals a closing verdict. One Animatable holds the marker position in step units. Every
 * brightness, fill fraction, pulse and the verdict's fade is derived from that value during
 * composition, so the whole band stays in step with it. Stages, labels, actions and the verdict
 * come from the object rememberSignal returns, and when its step count changes the marker resumes
 * from where it is.
 */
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
            CloseArrow(onClick = onClose)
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
                        androidx.compose.animation.Crossfade(targetState = s.second, animationSpec = androidx.compose.animation.core.tween(520), label = "value") { v -> BasicText(text = v, style = TextStyle(fontFamily = FontFamily.Serif, fontStyle = FontStyle.Italic, fontSize = 20.sp, fontWeight = FontWeight.Light, color = rv)) }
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

/*
 * Draws a vertical timeline of the steps that rememberSignal derives from the heard item,
 * revealing them in turn with a single animated travel value. Travel runs from 0 to the step
 * count. Each step takes its dot colour, text opacity and connector fill from how far travel has
 * passed its index, and the whole-number part of travel picks which dot pulses. When travel nears
 * the end, a closing row fades in with the verdict. When steps are added, the animation continues
 * from wherever travel already is instead of starting over.
 */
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

/*
 * Draws a small 5 dp square dot filled with a given color, with a white layer underneath whose
 * opacity comes from a glow value.
 */
/**
 * The white rectangle is painted first and the color fill over the same bounds, and glow is
 * clamped, so 1.5 gives full alpha and -0.2 gives none.
 */
@Composable
private fun Dot(color: Color, glow: Float) {
    // A soft bloom behind the dot, whose strength follows glow.
    // The dot itself is a plain square.
    Box(Modifier
        .width(5.dp).height(5.dp)
        .drawBehind { drawRect(color = Color.White, alpha = glow.coerceIn(0f, 1f)) }
        .background(color))
}

/*
 * Builds the description of the audio chain as ordered label-and-text rows, a map of actions keyed
 * by row label, and a one-line verdict, and returns them with a quality word and a lossless flag
 * in a HeardPath. It collects player, casting and equalizer flows and runs two polling coroutines,
 * so every row is rebuilt whenever any of them changes. Rows are appended in chain order: the
 * source first, then either the speaker's stages when casting or the local decode, gain, volume
 * and output stages. The list order is therefore the display order, and the verdict reads the same
 * state the rows were built from.
 */
/**
 * The whole chain as the audio actually goes, one line per stage: where the song
 * comes from, what it is, then every stage that touched it or could have, in order.
 * Alongside come the actions that change a stage and a verdict on whether the sound
 * arrives untouched.
 */
@Composable
fun rememberSignal(h: Heard?): HeardPath {
    // Each collected flow is a recomposition trigger, so a change in any of them recomputes every
    // row, action and verdict below; only the two label lambdas survive between compositions.
    val s by Player.sound.collectAsState()
    val vol by Player.volume.collectAsState()
    val muted by Player.muted.collectAsState()
    val sp by Casting.on.collectAsState()
    val cq by Casting.quality.collectAsState()
    val now by Player.now.collectAsState()
    val eq by Eq.state.collectAsState()
    val where = if (Home.mac) "mac" else "computer"

    // the player's output, read once a second while nothing is cast
    val out by produceState<Player.Out?>(null, sp) {
        // The effect restarts whenever sp changes, and the loop tests the captured sp. While a
        // speaker is on, the loop never runs and out is no longer refreshed.
        while (sp == null) {
            value = Player.out()
            delay(1000)
        }
    }

    // what the receiver reports, read every five seconds while a speaker is on
    val said by produceState<Receiver.Said?>(null, sp) {
        // Each speaker starts unread, so another's reading never stands for it; with no speaker the
        // coroutine returns at once.
        value = null
        val p = sp ?: return@produceState
        while (true) {
            Receiver.read(Casting.device(p))?.let { value = it }
            delay(5_000)
        }
    }

    // Treated as a fraction of full volume: 0.5 shows as 50%. When it is null, the cast volume row
    // and the volume clause of the cast verdict are both skipped.
    val speakerVolume by Casting.volume.collectAsState()

    // labels for a sample rate and for a channel count
    val khz = remember { { r: Int -> rateLabel(r) } }
    // Remembering the lambdas keeps the same instances across recompositions.
    val baked = remember { { c: Int -> channelLabel(c) } }

    // Each action is stored under the label of the row it acts on, paired with its button text. A
    // second put under the same label replaces the first.
    val acts = HashMap<String, Pair<String, () -> Unit>>()
    val lines = mutableListOf<Pair<String, String>>()
    val file = now?.song

    // ── the source: what is being played ──────────────────────────────────────
    if (h != null) {
        // Any unrecognised origin falls back to this machine, named by where.
        val ears = when (h.from) {
            "station" -> "the station"
            "youtube" -> "youtube music"
            "server" -> "your server"
            else -> "this $where"
        }
        // a stream from an extension names the extension and what it stands in for
        val src = if (h.via.isNotEmpty()) "your extension, ${h.via.lowercase()}\nin place of " +
            (if (h.from == "server") "your server" else "youtube music")
        else ears
        // A non-empty via overrides the plain origin, and the substituted service is chosen by
        // from: server, or youtube music for anything else.
        lines += "from" to src
        // one line for the format, one for channels and kind
        val wire = listOf(
            h.codec,
            when {
                h.bits > 0 && h.rate > 0 -> "${h.bits}/${Heard.khz(h.rate)}"   // 16/44.1 kHz
                h.rate > 0 -> khz(h.rate)
                else -> null
            },
            if (h.kbps > 0) "%,d kbps".format(java.util.Locale.ROOT, h.kbps) else null,
        ).filterNotNull().joinToString(" · ")
        val kind = listOf(
            if (h.channels > 0) baked(h.channels) else null,
            if (h.hires) "hi-res lossless" else if (h.lossless) "lossless" else "lossy",
        ).filterNotNull().joinToString(" · ")
        // Anything streamed, including through an extension, is labelled as the stream; only local
        // or server files are labelled as the file.
        val sent = when {
            h.from == "youtube" || h.from == "station" -> "the stream"
            h.via.isNotEmpty() -> "the stream"
            else -> "the file"
        }
        lines += sent to "$wire\n$kind"
    } else if (sp != null && file != null) {
        lines += "from" to when {
            file.server -> "your server"
            file.tube -> "youtube music"
            file.station -> "the station"
            else -> "this $where"
        }
        if (file.quality.isNotBlank()) lines += "the file" to file.quality
    }

    // the output has the device to itself: exclusive sound on a system that honours it
    val o = out
    // Because && binds tighter than ||, pipewire counts only while PipeWireRates.following holds.
    // With out null, alone is false.
    val alone = s.exclusive && o != null && (
        o.ao.startsWith("coreaudio") || o.ao == "wasapi" || o.ao == "alsa"
            || o.ao == "pipewire" && PipeWireRates.following)

    // ── the speaker: its own reading where it gives one ───────────────────────
    val curNow = sp
    val sn = said
    if (curNow != null) {
        val q = if (cq.isNotBlank()) " · $cq" else ""
        val fact = when {
            file?.server == true -> "\nfrom your server"
            file?.tube == true -> "\nyoutube, by this $where"
            file?.station == true -> ""
            else -> "\nfrom this $where"
        }
        lines += "sent" to curNow.name.lowercase() + q + fact
        val sd = sn
        // Without a reading, heard is empty and the receiver row shows only its name or model.
        val heard = sd?.takes.orEmpty()
        // the model when the speaker gives one, else its name
        val who = (curNow.model.ifBlank { curNow.name }).lowercase()
        lines += "the receiver" to who + if (heard.isEmpty()) "" else "\ntakes " + heard.joinToString(", ")
        // a dlna speaker that hasn't answered yet
        if (sd == null && curNow.kind == "dlna") {
            // Only the text before the first comma is kept, and a blank maker reads as receiver.
            val brand = curNow.maker.ifBlank { "receiver" }.lowercase().substringBefore(',')
            lines += "asking" to "asking the $brand…"
        }
        if (curNow.kind == "cast") {
            sd?.lines?.let { lines += it }
            speakerVolume?.let { v ->
                val pct = (v * 100).roundToInt()
                // The 0.995 threshold matches rounding: 0.994 shows 99% · digital, while 0.996
                // shows 100% with no suffix.
                lines += "volume" to "$pct%" + if (v < 0.995f) " · digital" else ""
            }
            lines += "the speaker" to "its own decoder and dac"
        } else if (sd != null && sd.live) {
            // the receiver's own rows continue the chain
            lines += sd.lines
        } else {
            lines += "the speaker" to "its own decoder and dac"
        }
    } else if (h != null) {
        // who decoded it, and to what
        if (o != null && o.decoder.isNotEmpty()) {
            // Only the decoder's first word is kept, lowercased.
            val codec = o.decoder.substringBefore(' ').lowercase()
            val bits = if (o.decoded.isNotEmpty()) " · " + bitsOf(o.decoded) else ""
            lines += "decoded" to "ffmpeg $codec$bits"
        }
        // even volume: resting while exclusive, else the gain from the tags
        val gain = when {
            s.exclusive -> "resting · exact"
            !s.even -> "off"
            h.gain == null -> "no tags"
            // the level used when the file carries no tags
            h.gain == -7f -> "%+.1f db · a guess, no tags".format(Locale.ROOT, h.gain)
            h.gain == 0f -> "0 db"
            else -> "%+.1f db".format(Locale.ROOT, h.gain)
        }
        lines += "even volume" to gain
        // No even-volume action is offered while exclusive, since the row then reads resting.
        if (!s.exclusive) {
            acts["even volume"] = (if (s.even) "turn off" else "turn on") to
                { Player.sound(s.copy(even = !s.even)) }
        }
        // the equalizer: resting while exclusive, else its preset
        if (eq.on && s.exclusive) lines += "equalizer" to "resting · exact"
        else if (eq.on) {
            lines += "equalizer" to "${eq.label}" +
                    if (eq.shaping) "" else " · flat"
            acts["equalizer"] = "turn off" to { Eq.set(eq.copy(on = false)) }
        }
        // Any value from 100 up shows as 100. Below that, the level is marked digital.
        lines += "volume" to when {
            muted -> "muted"
            vol >= 100 -> "100"
            else -> "$vol · digital"
        }
        // at 100 and not muted there is nothing to offer
        if (!muted && vol >= 100) { /* nothing to offer */ } else
            acts["volume"] = "to 100" to { if (muted) Player.mute(false); Player.volume(100) }
        if (o != null && o.rate > 0) {
            lines += "output" to listOf(bitsOf(o.format), khz(o.rate),
                if (o.channels > 2) baked(o.channels) else null).filterNotNull().joinToString(" · ")
        }
        // the audio system and how it treats the rate
        if (o != null && o.ao.isNotEmpty()) {
            val sys = system(o.ao)
            // Branch order matters: the alone pipewire case must precede the general alone case,
            // and shared pipewire or pulse under exclusive reads as resampled.
            lines += sys to when {
                o.ao == "null" -> "silent"
                alone && o.ao == "pipewire" -> "at the song's own rate · ${khz(o.rate)}"
                alone -> "ink's alone · ${khz(o.rate)}"
                s.exclusive && (o.ao == "pipewire" || o.ao == "pulse") ->
                    "shared · resampled where it differs"
                !o.ao.startsWith("coreaudio") && o.ao != "wasapi" ->
                    "shared · resampled where it differs"
                else -> "shared · at its own rate"
            }
            // exclusive playback can be switched where the system supports it
            if (s.exclusive || o.ao.startsWith("coreaudio") || o.ao == "wasapi"
                    || o.ao == "alsa" || o.ao == "pipewire") {
                // The action toggles exclusive. It is stored under the system's label, so it sits
                // beside that row.
                val text = if (s.exclusive) "share it" else "play it exact"
                acts[sys] = text to { Player.sound(s.copy(exclusive = !s.exclusive)) }
            }
        }
        // A blank or missing device name falls back to this machine's output.
        lines += "your ears" to (o?.device?.takeIf { it.isNotEmpty() }?.lowercase() ?: "the $where's output")
    }

    // ── the verdict ────────────────────────────────────────────────────────────
    val verdict = when {
        // When casting, no local stage counts; only the sent format and the speaker's volume
        // decide.
        curNow?.kind == "cast" -> {
            // lossless only when the sent codec is the song's own
            val t = sent(cq, "")
            // Only the first word of the file's quality is compared with the sent codec, ignoring
            // case. A file of flac 24/96 sent as flac does not differ.
            val differs = file != null && file.quality.isNotBlank()
                && !file.quality.substringBefore(' ').equals(t?.codec ?: "", ignoreCase = true)
            val kept = t?.lossless == true && !(file != null && differs)
            when {
                t?.lossless != true -> "lossy at the source"
                !kept -> "no: made smaller on the way"
                // The !! is needed because a delegated property cannot be smart-cast after its
                // null check.
                speakerVolume != null && speakerVolume!! < 0.995f -> "no: the speaker's volume, ${(speakerVolume!! * 100).roundToInt()}%"
                else -> "close: as it is, at full volume; inside, google doesn't say"
            }
        }
        // This case must come before the next one: a live receiver that doesn't tell what it takes
        // cannot show touched stages.
        curNow != null && sn != null && sn.live && !sn.tells -> {
            // the receiver answers but says nothing of what it takes
            val t = sent(cq, "")
            if (t?.lossless == true) "close: it arrives as it is; inside, it doesn't say"
            else "lossy at the source"
        }
        curNow != null && sn != null && sn.live -> {
            val touched = sn.touching
            // direct requires a lossless sent format and then any one of three conditions: no rate
            // is known, no it's getting row exists, or that row contains the sent rate's label.
            val t = sent(cq, "")
            // the receiver's "it's getting" row, where present, must show the sent rate
            val direct = t != null && t.lossless && (t.rate == 0
                || sn.lines.none { it.first == "it's getting" }
                || sn.lines.first { it.first == "it's getting" }.second.contains(Heard.khz(t.rate)))
            when {
                // yes requires all three: nothing touched, direct true, and the receiver's mode
                // containing direct.
                touched.isEmpty() && direct && sn.mode.contains("direct") ->
                    "yes: as it is, " + sn.mode
                touched.isEmpty() ->
                    "close: played as it comes" + (if (sn.mode.isEmpty()) "" else ", " + sn.mode)
                else -> "no: " + touched.joinToString(" · ")
            }
        }
        // Casting with no live reading leaves the verdict to the speaker.
        curNow != null -> "handed on: the rest is the speaker's"
        // every local stage that changed the sound
        h != null && o != null -> {
            // Touched stages are listed in chain order. An output depth of 0 falls outside 1 until
            // h.bits, so an unknown depth never counts as a loss.
            val touched = listOfNotNull(
                if (s.even && h.gain != null && h.gain != 0f) "even volume" else null,
                if (eq.on) "equalizer" else null,
                if (muted || vol < 100) "volume" else null,
                when {
                    alone -> null
                    o.ao == "null" -> null
                    else -> "${system(o.ao)}'s mix"
                },
                if (h.rate > 0 && o.rate > 0 && h.rate != o.rate) "${Heard.khz(h.rate)} → ${khz(o.rate)}" else null,
                // the output holds fewer bits than the source
                if (h.bits > 0 && depth(o.format) in 1 until h.bits) "${h.bits} → ${depth(o.format)} bit" else null,
            )
            // A lossy source is appended under any list of touched stages, so both facts show
            // together.
            when {
                touched.isNotEmpty() -> "no: " + touched.joinToString(" · ") +
                    if (!h.lossless) "\nlossy at the source" else ""
                !h.lossless -> "lossy at the source"
                else -> "yes: untouched"
            }
        }
        else -> ""
    }

    // Without h, the word falls back to the cast quality text.
    val word = h?.word ?: cq
    // Lossless if either the heard source or the cast format says so.
    val lossless = h?.lossless == true || sent(cq, "")?.lossless == true

    // acts is empty whenever casting, since every action is added in the local branch.
    return HeardPath(lines, acts, verdict, word, lossless)
}
