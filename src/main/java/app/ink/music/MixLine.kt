/*
 * Draws the crossfade and beat-tracking strips on a Compose canvas. rememberMixing turns a
 * Crossfade.Mixing into a Float through Mixing.through, redrawing about every 16 ms until 50 ms
 * after the mix ends. MixBar takes that kind of fraction as k to split two colour fills, light
 * beat ticks and place a cursor. MixPointBar draws a fixed cut preview from two fractions.
 * BeatCounter reads a song's beat grids once a second, estimates the playhead between position
 * updates, and draws four beat pips with the BPM and optional key.
 */
package app.ink.music

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.math.floor

@Composable
fun rememberMixing(mix: Crossfade.Mixing?): Float? {
    // Poll it at frame rate while a mix is young, then stand down.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val start = mix?.start
    // Keyed on the start time, so a new mix restarts the polling loop while recompositions of the
    // same mix leave it running.
    LaunchedEffect(start) {
        val m = mix ?: return@LaunchedEffect
        // Stops 50 ms after the mix's end, so the value settles past completion instead of
        // freezing at the last 16 ms sample.
        while (System.currentTimeMillis() < m.start + m.length + 50) {
            now.longValue = System.currentTimeMillis()
            delay(16)
        }
        now.longValue = System.currentTimeMillis()
    }
    // A null mix yields null, and the clock state is then left alone.
    return mix?.let { it.through(now.longValue) }
}

/**
 * A crossfade timeline: the incoming song fills from the left up to the mix
 * point, the outgoing one fills the rest, beat ticks run across the whole
 * length and a cursor marks the boundary.
 */
@Composable
fun MixBar(
    mix: Crossfade.Mixing,
    k: Float,
    old: Color,
    new: Color,
    line: Dp,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier.fillMaxWidth().height(line + 8.dp)) {
        val y = size.height - line.toPx()
        val w = size.width
        // The boundary between the fills, for example w = 300 and k = 0.4 gives x = 120: new fills
        // 0 to 120 and old fills 120 to 300.
        val x = w * k
        drawRect(new, Offset(0f, y), Size(x, line.toPx()))
        drawRect(old, Offset(x, y), Size(w - x, line.toPx()))
        // Beat ticks across the whole mix — each lights up as the point
        // reaches it and fades back over one beat.
        if (mix.beatPeriod > 0) {
            val nowMs = k * mix.length
            // The first tick is beatFirst reduced into the first period, for example beatFirst
            // 1300 and period 500 give ticks at 300, 800, 1300 and so on.
            var t = mix.beatFirst % mix.beatPeriod
            while (t < mix.length) {
                val tx = (t / mix.length * w).toFloat()
                val since = nowMs - t
                // Ticks not yet reached stay at 0.25. A passed tick starts at 1 and fades linearly
                // to the 0.25 floor over one period, for example since 250 with period 500 gives
                // 0.5.
                val lit = if (since < 0) 0.25f
                    else (1f - (since / mix.beatPeriod).toFloat()).coerceIn(0.25f, 1f)
                val tick = Ink.ink.copy(alpha = lit)
                drawRect(tick, Offset(tx - 1.dp.toPx() / 2, y - 4.dp.toPx()),
                    Size(1.dp.toPx(), 4.dp.toPx() + line.toPx()))
                t += mix.beatPeriod
            }
        }
        // The cursor at the boundary — the point where the two fills met,
        // wider than the beat ticks so it always reads.
        val kw = 6.dp.toPx()
        val kh = 6.dp.toPx() + line.toPx()
        // Clamped so the cursor stays fully inside the canvas when k is 0 or 1.
        val kx = (x - kw / 2).coerceIn(0f, w - kw)
        val ky = y + line.toPx() / 2 - kh / 2
        drawRect(Ink.ink, Offset(kx, ky), Size(kw, kh))
    }
}

/**
 * A point-mix preview: the bar runs up to the cut and fills in the accent
 * colour up to the playhead, the rest past the cut is dotted, and a tick
 * marks the cut.
 */
@Composable
fun MixPointBar(
    frac: Float,
    cutFrac: Float,
    accent: Color,
    line: Dp,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier.fillMaxWidth().height(line + 8.dp)) {
        val y = size.height - line.toPx()
        val w = size.width
        val cut = w * cutFrac
        drawRect(Ink.line, Offset(0f, y), Size(cut, line.toPx()))
        // The accent fill never passes the cut, even when frac is beyond cutFrac.
        drawRect(accent, Offset(0f, y), Size(w * frac.coerceAtMost(cutFrac), line.toPx()))
        // Dots start 4 dp past the cut and repeat every 6 dp, each 2 dp wide.
        var dx = cut + 2.dp.toPx() * 2
        while (dx < w) {
            drawRect(Ink.dim, Offset(dx, y), Size(2.dp.toPx(), line.toPx()))
            dx += 2.dp.toPx() * 3
        }
        val mark = lerp(Ink.mid, Ink.ink, 0.5f)
        drawRect(mark, Offset(cut - 1.dp.toPx() / 2, y - 5.dp.toPx()),
            Size(1.dp.toPx(), 5.dp.toPx() + line.toPx()))
    }
}

/**
 * The beat counter — four pips that step through the bar at the grid's own
 * tempo, the downbeat pip drawn brighter, followed by the BPM and, when
 * [key] is set, the Camelot key. Keeps its own clock between playhead updates.
 */
@Composable
fun BeatCounter(songId: String, playing: Boolean, modifier: Modifier = Modifier, key: Boolean = true) {
    // Starts from a synchronous read, then re-reads every second, so grids that become available
    // later still show up.
    val e by produceState<Crossfade.Ends?>(Crossfade.endsOf(songId), songId) {
        while (true) { value = Crossfade.endsOf(songId); delay(1000) }
    }
    val ends = e ?: return
    // Only grids with enough confidence are counted.
    val head = ends.head?.takeIf { it.sure >= 3.5 }
    val tail = ends.tail?.takeIf { it.sure >= 3.5 }
    if (head == null && tail == null) return
    // Extrapolate from the last reported playhead position so the count
    // moves smoothly between position updates.
    val pos by Player.position.collectAsState()
    val base = remember { mutableLongStateOf(pos) }
    val baseAt = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Each new position report resets the base that the extrapolation counts from.
    LaunchedEffect(pos) { base.longValue = pos; baseAt.longValue = System.currentTimeMillis() }
    val t = remember { mutableLongStateOf(pos) }
    // Restarts whenever playing changes. When paused, one pass pins t to the last reported
    // position and the loop ends.
    LaunchedEffect(playing) {
        while (true) {
            paced(30) {
                t.longValue = if (playing) base.longValue + (System.currentTimeMillis() - baseAt.longValue) else base.longValue
            }
            if (!playing) break
        }
    }
    // Counts as late when the tail grid exists and the playhead is within 45 s of the song's end.
    val late = tail != null && t.longValue >= ends.duration - 45_000
    // Prefer the end we're near (the tail in the last 45 s), but fall back
    // to whichever end actually has a grid.
    val g = (if (late) tail else head) ?: tail ?: head!!
    val gk = (if (late) ends.tailKey else ends.headKey) ?: ends.headKey ?: ends.tailKey
    val gKey = if (key) gk else null
    // Which of the four beats we're on, and how far into it.
    val pips = 4
    // For example, t 10_500, downbeat 500 and period 500 give beats 20.0, so step is 0 and within
    // is 0.
    val beats = (t.longValue - g.downbeat) / g.period
    // floorMod keeps step in 0 to 3 even before the downbeat, for example beats -1.5 floors to -2,
    // giving step 2.
    val step = java.lang.Math.floorMod(floor(beats).toLong(), pips.toLong()).toInt()
    val within = (beats - floor(beats)).toFloat()
    Row(modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Canvas(Modifier.width(40.dp).height(6.dp)) {
            val sq = 6.dp.toPx()
            // Four 6 dp squares in 40 dp leave 16 dp, split into three gaps of about 5.3 dp.
            val gap = (size.width - sq * pips) / (pips - 1)
            for (i in 0 until pips) {
                // The current pip dims from full to 0.3 across its beat, and every pip is unlit
                // while paused.
                val lit = if (!playing) 0f else if (i == step) 1f - within * 0.7f else 0f
                // Pip 0 marks the downbeat with a brighter resting colour.
                val c = lerp(if (i == 0) Ink.mid else Ink.dim, Ink.ink, lit)
                drawRect(c, Offset(i * (sq + gap), 0f), Size(sq, sq))
            }
        }
        Spacer(Modifier.width(8.dp))
        // Empty when key is off or the chosen end has no key.
        val keyText = gKey?.let { "  ·  ${it.camelot}" }.orEmpty()
        BasicText("${Math.round(g.bpm)} BPM$keyText", style = pixel(12.sp, Ink.mid))
    }
}
