/*
 * Builds a welcome screen split in two: the left half stacks the wordmark and a clickable continue
 * word, and the right half shows an animated field of song portraits. Drift reads the library once
 * through the lazy faces list, starts one endless radian clock and hands its State to DriftField.
 * DriftField reads that value during composition, so every tick recomposes the field. It turns the
 * clock into offsets, scales and alphas for thirty crumbs and every portrait, and each result
 * passes through DriftPiece to Pop, which applies them as a graphics layer.
 */
package app.ink.music

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sign
import kotlin.math.sin

// Hello — a split screen. Left: the wordmark, the subtitle, the continue prompt.
// Right: the drifting portraits.
@Composable
private fun Hello(onNext: () -> Unit) {
    Row(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.weight(1f).fillMaxHeight().padding(horizontal = 64.dp, vertical = 56.dp),
        ) {
            // The weighted spacers above and below split the leftover height equally, so the text
            // block sits vertically centred in the column.
            Spacer(Modifier.weight(1f))
            BasicText("INK", style = headline(160.sp).copy(lineHeight = 152.sp))
            BasicText("MUSIC", modifier = Modifier.padding(start = 6.dp, top = 4.dp), style = pixel(56.sp))
            Spacer(Modifier.height(48.dp))
            Word(
                "CONTINUE",
                headline(44.sp),
                spaced = 12.dp,
                onClick = onNext,
            )
            Spacer(Modifier.weight(1f))
        }
        Drift(Modifier.weight(1f).fillMaxHeight())
    }
}

// Every song that has a portrait, shuffled once.
private val faces: List<Song> by lazy {
    // Any failure while reading the library yields an empty list, and Drift then draws nothing;
    // because the value is lazy, the shuffle happens once and every later composition shows the
    // same order.
    try { InkMusic.library().filter { it.thumbPath != null }.shuffled() } catch (_: Throwable) { emptyList() }
}

// The drifting backdrop: an empty box when there are no portraits, otherwise one
// slow infinite turn (a full radian circle every two minutes) drives the whole field.
@Composable
private fun Drift(modifier: Modifier) {
    val all = faces
    if (all.isEmpty()) {
        // Keeps the weighted space, so the left column still takes only half the row.
        Box(modifier)
        return
    }
    val t = rememberInfiniteTransition("drift")
    // Runs linearly from 0 to 2π over 120 seconds, then starts again at 0.
    val run = t.animateFloat(
        0f, 2f * PI.toFloat(),
        infiniteRepeatable(tween(120000, easing = LinearEasing)),
        label = "run",
    )
    // Centre alignment places every child at the middle, so the offsets computed below are
    // measured from the centre; clipping hides pieces pushed past the edges.
    BoxWithConstraints(modifier.clipToBounds(), contentAlignment = Alignment.Center) {
        DriftField(run, all)
    }
}

// The carousel. One value, the radian of the run, drives the entire ring.
@Composable
private fun BoxWithConstraintsScope.DriftField(
    run: State<Float>,
    all: List<Song>,
) {
    // the ellipse the pieces stand on
    val breadthW = with(LocalDensity.current) { (maxWidth * 0.5f).toPx() }
    val breadthH = with(LocalDensity.current) { (maxHeight * 0.72f).toPx() }
    val spin = 3.4f
    val tilt = 0.962f
    val golden = 0.618f

    // thirty crumbs orbiting slowly among and around the portraits
    val crumbClock = run.value * 0.05f
    repeat(30) { i ->
        val cH = i * PI.toFloat() * 2f * golden
        val rH = 1.25f + (i % 7) * 0.08f
        val ax = cos(crumbClock + cH) * breadthW * rH * 0.92f
        val ay = sin(crumbClock * 0.4f + cH) * breadthH * rH * 0.74f
        // stay clear of the middle band
        if (ax < constraints.maxWidth / 2f - 140f || ax > constraints.maxWidth / 2f + 140f)
            DriftPiece(crumb[i % crumb.size], IntOffset(ax.roundToInt(), ay.roundToInt()), 1f, 1f, run.value, tilt)
    }

    all.forEachIndexed { i, song ->
        val phi = i * 2f * PI.toFloat() * golden
        val moving = sin(run.value + phi)
        // only the rising half of the swing is shown
        val intensity = max(0f, moving) * sign(moving).coerceAtLeast(0f)
        val pH = 2.0f + (i % 5) * 0.06f
        if (intensity > 0f) {
            // The position depends only on the index, not on the run, so a portrait stays put and
            // only pulses in scale; for i = 1, phi·spin ≈ 13.20 and cos ≈ 0.80, so x ≈ 0.80 ×
            // breadthW × 2.06 × 0.86 ≈ 1.42 × breadthW.
            DriftPiece(song, IntOffset((cos(phi * spin) * breadthW * pH * 0.86f).roundToInt(),
                (sin(phi * spin) * breadthH * pH * 0.6f).roundToInt()),
                grow = intensity, stretch = spin.coerceAtLeast(1f), cross = run.value, tilt = tilt)
        }
    }
}

// One piece carried by the ellipse; hands it to Pop.
@Composable
private fun DriftPiece(
    model: Any?,
    point: IntOffset,
    grow: Float,
    stretch: Float,
    cross: Float,
    tilt: Float,
) {
    Pop(point, model, grow, stretch, cross, tilt)
}

/**
 * Moves the layer from the centre by point and scales it about its middle by grow. It tilts the
 * layer by tilt degrees one way right of centre and the other way left of centre, with no tilt at
 * x 0.
 */
@Composable
private fun Pop(
    point: IntOffset,
    model: Any?,
    grow: Float,
    stretch: Float,
    cross: Float,
    tilt: Float,
) {
    Box(Modifier.graphicsLayer { translationX = point.x.toFloat(); translationY = point.y.toFloat(); scaleX = grow; scaleY = grow; alpha = cross; rotationZ = sign(point.x.toFloat()) * tilt; transformOrigin = TransformOrigin(0.5f, 0.5f) }) {
        Fade(model = model, contentDescription = null,
            modifier = Modifier.size(180.dp * stretch)
                .clip(RoundedCornerShape(24.dp))
                .background(Color(0xFFF2F2F0)))
    }
}
