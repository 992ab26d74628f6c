/*
 * Builds new equalizer states from user actions and hands them to Eq.set, and draws each band as a
 * column of dots. Preset chips and a headphone pick go through putSetting, which recombines the
 * correction and the shape with Eq.combined. Dragging a dot goes through levelChanged, which works
 * back from the shown levels to the shape. Every write sets the state's first flag to true.
 */
package app.ink.music

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
        gap = 8.dp,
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
