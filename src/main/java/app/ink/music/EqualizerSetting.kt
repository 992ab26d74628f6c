/*
 * Fetches a headphone correction or the headphone list on the IO dispatcher; a usable correction
 * goes to the caller, and otherwise a message is set in the shared text state.
 */
package app.ink.music

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Pick the correction a phones entry carries, and name it — trimmed of its qualifiers. */
internal suspend fun pickCorrection(p: Eq.Phones, onPicked: (name: String, levels: List<Int>) -> Unit, said: (String) -> Unit) {
    val levels = withContext(Dispatchers.IO) { Eq.correction(p) }
    // The label keeps only the text of p.by before " on ", so "X on Y" becomes "X"; text without "
    // on " is kept whole.
    if (levels != null) onPicked("${p.name} · ${p.by.substringBefore(" on ")}, autoeq", levels)
    else said("autoeq has no correction for that one we can use")
}

/** The headphone list, off the main thread. */
internal suspend fun loadPhones(): List<Eq.Phones> = withContext(Dispatchers.IO) { Eq.phones() }

/*
 * Draws the equalizer settings screen from the shared Eq.state flow, recomposing whenever that
 * state changes. Each tap or drag builds a changed copy of the current state and hands it on
 * through set, put, onHeadphonesPicked, presetChips or bandLevelChanged. The only local state is
 * the flag that opens the headphone list. The band strip always reads the newest levels, so a
 * preset, correction or drag shows up on the sliders at once.
 */
/**
 * The equalizer, in its own place: switched on or off as a whole, the
 * measured correction for the chosen headphones, the shapes, and the bands.
 */
@Composable
fun EqualizerSetting() {
    val state = Eq.state.collectAsState()
    // Starts closed and survives recomposition; both "change" and "choose your model" flip it.
    val looking = remember { mutableStateOf(false) }

    SettingHead("EQUALIZER")
    BasicText(
        "shape the sound: correct it for your headphones, or pick a shape, or drag the bars",
        style = pixel(12.sp, Ink.mid),
    )

    // Switching off keeps the levels; switching on falls back to the preset's
    // levels when there are none yet.
    Spacer(Modifier.height(12.dp))
    Row {
        Word("on", pixel(14.sp, if (state.value.on) Ink.ink else Ink.dim), Modifier.padding(end = 26.dp), 8.dp) {
            val cur = state.value
            // Reads state at tap time rather than at composition, so the copy is built from the
            // latest values.
            val now = cur.levels.ifEmpty { Eq.levels(cur.preset) }
            setSetting(cur.copy(on = true, levels = now))
        }
        Word("off", pixel(14.sp, if (!state.value.on) Ink.ink else Ink.dim), Modifier, 8.dp) {
            setSetting(state.value.copy(on = false))
        }
    }

    // The headphones: tapping the model's name turns its correction on or off,
    // "change" opens the list of models.
    Spacer(Modifier.height(20.dp))
    BasicText("for your headphones", style = pixel(12.sp, Ink.mid))
    Spacer(Modifier.height(6.dp))
    Row {
        // The model name shows only when a model and its correction both exist; otherwise the row
        // offers only "choose your model".
        if (state.value.phones.isNotEmpty() && state.value.correction.isNotEmpty()) {
            // Keeps the text before " · " in lower case, so "Name · Kind" shows as "name".
            Word(
                state.value.phones.substringBefore(" · ").lowercase(),
                pixel(14.sp, if (state.value.on && state.value.corrected) Ink.ink else Ink.dim),
                Modifier.padding(end = 22.dp),
                8.dp,
            ) {
                val cur = state.value
                // Passes true unless the equalizer is on and corrected already, so a lit name
                // turns the correction off and a dim one turns it on.
                putSetting(state, !cur.on || !cur.corrected)
            }
            Word("change", pixel(14.sp, Ink.mid), Modifier, 8.dp) { looking.value = !looking.value }
        } else {
            Word("choose your model", pixel(14.sp, Ink.mid), Modifier, 8.dp) { looking.value = !looking.value }
        }
    }
    BasicText(
        "a correction measured for your model, so it sounds as it should (autoeq)",
        Modifier.padding(top = 4.dp),
        style = pixel(12.sp, Ink.mid),
    )
    if (looking.value) {
        // The picked name and its eq go to onHeadphonesPicked together with the open flag and the
        // state.
        Headphones { name, eq -> onHeadphonesPicked(looking, state, name, eq) }
    }

    // The shapes
    Spacer(Modifier.height(20.dp))
    BasicText("and a shape", style = pixel(12.sp, Ink.mid))
    Spacer(Modifier.height(6.dp))
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(22.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) { presetChips(state) }

    // The strip: a slider per band, dragged to set it, and said in words.
    Spacer(Modifier.height(24.dp))
    val bands = Eq.bands
    // With no levels yet, every band gets 0, so the strip draws flat.
    val levels = state.value.levels.ifEmpty { List(bands.hz.size) { 0 } }
    Row(Modifier.fillMaxWidth()) {
        bands.hz.forEachIndexed { i, hz ->
            val level = levels.getOrElse(i) { 0 }
            // Weight 1 gives every band an equal share of the width.
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                // Divides by 100 and rounds to the nearest whole number, so 350 shows as +4, -120
                // as -1 and 0 with no sign.
                val db = level.toFloat().let { kotlin.math.round(it / 100f).toInt() }
                BasicText(
                    (if (db > 0) "+" else "") + db,
                    style = pixel(12.sp, if (state.value.on) Ink.ink else Ink.mid),
                )
                Spacer(Modifier.height(8.dp))
                Band(
                    level = level,
                    b = bands,
                    on = state.value.on,
                    modifier = Modifier.fillMaxWidth().height(220.dp),
                    order = i,
                    onLevel = { levelChanged(levels, i, bands, state, it) },
                )
                Spacer(Modifier.height(8.dp))
                BasicText(
                    Eq.said(hz),
                    Modifier.fillMaxWidth(),
                    style = pixel(12.sp, Ink.mid).copy(textAlign = TextAlign.Center),
                )
            }
        }
    }
}

/*
 * Shows a search box over the headphone list and, when a model is tapped, fetches that model's
 * curve and reports it. The list loads once on the IO dispatcher, and the typed text filters it
 * into tappable rows. A tap sets the `reading` status and launches `pickCorrection` in the
 * composable's coroutine scope: a message flows back into `reading`, and the correction reaches
 * `onPicked` as a label and an integer curve.
 */
/** Search over the headphone models autoeq has measured (empty when autoeq couldn't be reached); tapping one
 *  reads it and reports it through [onPicked]. */
@Composable
private fun Headphones(onPicked: (String, List<Int>) -> Unit) {
    val scope = rememberCoroutineScope()
    var typed by remember { mutableStateOf("") }
    // Stays null until the load finishes, so null means still loading; any failure in the fetch
    // becomes an empty list.
    val all by produceState<List<Eq.Phones>?>(null) {
        value = runCatching { withContext(Dispatchers.IO) { loadPhones() } }.getOrDefault(emptyList())
    }
    // Status for the current pick: set on tap, overwritten by `pickCorrection` through `said`,
    // and shown only once something is typed.
    var reading by remember { mutableStateOf<String?>(null) }
    // The search field takes focus as soon as it appears.
    val field = remember { FocusRequester() }
    // Wrapped so that a focus request that fails doesn't throw out of the effect.
    LaunchedEffect(Unit) { runCatching { field.requestFocus() } }
    Column(modifier = Modifier.padding(top = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BasicText("headphones > ", style = pixel(14.sp, color = Ink.dim))
            BasicTextField(
                value = typed,
                onValueChange = { typed = it },
                modifier = Modifier.weight(1f).focusRequester(field).typing(),
                textStyle = pixel(14.sp),
                singleLine = true,
                cursorBrush = SolidColor(Ink.ink),
            )
        }
        Spacer(Modifier.height(8.dp))
        BasicText(
            when {
                all == null -> "reading autoeq's list"
                all!!.isEmpty() -> "autoeq couldn't be reached"
                typed.isBlank() -> "${all!!.size} headphones measured, from autoeq"
                else -> reading ?: ""
            },
            style = pixel(12.sp, color = Ink.mid),
        )
        all?.let { list ->
            for (match in Eq.find(list, typed)) {
                // Remembered per match, scope and callback so `pointerInput` restarts only when
                // one of them changes, not on every recomposition.
                val tap = remember(match, scope, onPicked) {
                    PointerInputEventHandler {
                        detectTapGestures(onTap = {
                            reading = "reading ${match.name.lowercase()}"
                            scope.launch { pickCorrection(match, onPicked) { reading = it } }
                        })
                    }
                }
                Column(modifier = Modifier.fillMaxWidth().padding(vertical = 7.dp).pointerInput(match, tap)) {
                    BasicText(match.name.uppercase(), style = headline(18.sp), maxLines = 2)
                    BasicText("measured by ${match.by.lowercase()}", style = pixel(12.sp, color = Ink.mid))
                }
            }
        }
    }
}

/*
 * Draws one equalizer band on a Canvas that animates in once, splits the band's range into a
 * bounded count of evenly spaced dots, and sends taps and drags to onLevel; drawing and
 * hit-testing receive the same dots and step values, so they stay in agreement.
 */
// An EQ band slider: a column of discrete dots, animated in on entry.
@Composable
private fun Band(
    level: Int, b: Eq.Bands, on: Boolean, modifier: Modifier,
    order: Int = 0, onLevel: (Int) -> Unit
) {
    val rise = remember { Animatable(0f) }
    // staggered rise-in: each band starts 40 ms after the previous one
    LaunchedEffect(Unit) {
        delay(order * 40L)
        rise.animateTo(1f, tween(600, easing = Motion.expo))
    }
    // Range 1500 gives 16 dots, range 200 gives 3 (raised to 9), and range 10000 gives 101 (capped
    // at 41).
    val dots = ((b.max - b.min) / 100 + 1).coerceIn(9, 41)
    // For example, 1500 / 15 = 100. The floor of 1 stops step from being 0 when the range is under
    // 8.
    val step = ((b.max - b.min) / (dots - 1)).coerceAtLeast(1)
    // Keying pointerInput on b restarts both detectors when the band changes, so they use the new
    // range.
    Canvas(
        modifier.pointerInput(b) {
                // tap and drag both set the level from the touch height
                detectTapGestures { onLevel(bandAt(dots, b, step, it.y, size.height.toFloat())) }
            }
            .pointerInput(b) {
                detectDragGestures { change, _ ->
                    onLevel(bandAt(dots, b, step, change.position.y, size.height.toFloat()))
                }
            }
    ) { drawBand(dots, b, step, level, rise, on) }
}

/*
 * Builds new equalizer states from user actions and hands them to Eq.set, and draws each band as a
 * column of dots. Preset chips and a headphone pick go through putSetting, which recombines the
 * correction and the shape with Eq.combined. Dragging a dot goes through levelChanged, which works
 * back from the shown levels to the shape. Every write sets the state's first flag to true.
 */
private fun setSetting(s: Eq.State) {
    Eq.set(s)
}

/**
 * Each parameter defaults to the current value, so callers pass only what changes.
 */
private fun putSetting(
    state: State<Eq.State>,
    corrected: Boolean = state.value.corrected,
    preset: String = state.value.preset,
    shape: List<Int> = state.value.shape,
    correction: List<Int> = state.value.correction,
    phones: String = state.value.phones,
) = setSetting(Eq.State(true, preset, Eq.combined(correction, corrected, shape), phones, correction, corrected, shape))

/** Maps a height on the band to a level on its dot ladder, rounded down to whole hundreds. */
private fun bandAt(dots: Int, b: Eq.Bands, step: Int, y: Float, h: Float): Int {
    // Flips y so the bottom is dot 0, then rounds to the nearest dot: with 13 dots and y at a
    // quarter of h, (1 - 0.25) * 12 + 0.5 = 9.5 gives dot 9.
    val i = ((1f - (y / h).coerceIn(0f, 1f)) * (dots - 1) + 0.5f).toInt()
    // Integer division truncates toward zero, so -250 becomes -200.
    return (b.min + i * step).coerceIn(b.min, b.max) / 100 * 100
}

private fun onHeadphonesPicked(
    looking: MutableState<Boolean>,
    state: State<Eq.State>,
    name: String,
    levels: List<Int>,
) {
    // Closes the picker before storing the pick as the correction with correction turned on.
    looking.value = false
    putSetting(state, corrected = true, correction = levels, phones = name)
}

private fun onTypedChanged(typed: MutableState<String>, v: String) { typed.value = v }

/** One chip per preset, plus "yours" while the hand-made curve is in use. */
@Composable
private fun FlowRowScope.presetChips(state: State<Eq.State>) {
    val presets =
        if (state.value.preset == "yours") Eq.presets.keys + "yours" else Eq.presets.keys
    for (p in presets) Word(
        p,
        pixel(14.sp, if (state.value.on && state.value.preset == p) Ink.ink else Ink.dim),
        touch = 8.dp,
        onClick = remember(p, state) { {
            if (p != "yours") putSetting(state, preset = p, shape = Eq.levels(p))
        } },
    )
}

/** Dragging a dot turns the curve into the hand-made "yours" preset. */
private fun levelChanged(levels: List<Int>, i: Int, b: Eq.Bands, state: State<Eq.State>, mb: Int) {
    // A drag that lands on the current level writes nothing.
    if (mb == levels.getOrElse(i) { 0 }) return
    val under = if (state.value.corrected) state.value.correction.getOrElse(i) { 0 } else 0
    // Takes the correction under each band out of its level so the shape alone is kept: level 300
    // over correction 100 gives shape 200.
    val shape = b.hz.indices.map { j -> if (j == i) mb - under else
        levels.getOrElse(j) { 0 } - if (state.value.corrected) state.value.correction.getOrElse(j) { 0 } else 0 }
    setSetting(
        Eq.State(
            true, "yours", levels.toMutableList().also { it[i] = mb },
            state.value.phones, state.value.correction, state.value.corrected, shape,
        )
    )
}

/** Draws one band as a column of dots, lit between the zero dot and the level. */
private fun DrawScope.drawBand(dots: Int, b: Eq.Bands, step: Int, level: Int, rise: Animatable<Float, *>, on: Boolean) {
    val cell = size.height / dots
    val dot = minOf(cell * .62f, size.width * .5f)
    // Dot index of level 0: with min -1200 and step 100 it is 12.
    val zero = (0 - b.min) / step
    // Level 300 at rise 0.5 gives 150, so (150 + 1200) / 100 lights up to dot 13.
    val lit = (((level * rise.value).toInt() - b.min) / step)
    for (d in 0 until dots) {
        // Dot 0 sits in the bottom cell, centred vertically in it.
        val y = size.height - (d + 1) * cell + (cell - dot) / 2
        drawRect(
            (if (if (lit >= zero) d in zero..lit else d in lit..zero) { if (on) Ink.ink else Ink.mid }
            else if (d == zero) Ink.mid else Ink.dim),
            Offset((size.width - dot) / 2, y), Size(dot, dot),
        )
    }
}
