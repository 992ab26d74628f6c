/*
 * Draws the equalizer settings screen from the shared Eq.state flow, recomposing whenever that
 * state changes. Each tap or drag builds a changed copy of the current state and hands it on
 * through set, put, onHeadphonesPicked, presetChips or bandLevelChanged. The only local state is
 * the flag that opens the headphone list. The band strip always reads the newest levels, so a
 * preset, correction or drag shows up on the sliders at once.
 */
package app.ink.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
            set(cur.copy(on = true, levels = now))
        }
        Word("off", pixel(14.sp, if (!state.value.on) Ink.ink else Ink.dim), Modifier, 8.dp) {
            set(state.value.copy(on = false))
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
                put(state, !cur.on || !cur.corrected)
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
    ) { presetChips(state, this) }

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
                    onLevel = { bandLevelChanged(levels, i, bands, state, it) },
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
