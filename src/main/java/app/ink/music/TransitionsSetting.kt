/*
 * Draws the transitions settings in Compose from the Crossfade flows (mode, records, length, v1)
 * and Player.sound, and sends each tap back through a Crossfade setter. Every flow is collected as
 * state, so a new emitted value redraws the highlights. The picks below the mode list appear only
 * when the mode allows them.
 */
package app.ink.music

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The transitions section: how one song turns into the next. Lists every mode with its
 * description, then the record, length and automix picks that apply to the chosen mode.
 */
@Composable
fun TransitionsSetting() {
    val mode by Crossfade.mode.collectAsState()
    // Sound is read only for the resting note at the end.
    val sound by Player.sound.collectAsState()
    SettingHead("TRANSITIONS")
    BasicText(
        "how one song turns into the next, everywhere ink music plays: your songs, mixes, similar, radio's shows. also beside the volume in the bar",
        style = pixel(12.sp, Ink.mid),
    )
    Spacer(Modifier.height(12.dp))
    // Each TRANSITIONS entry splits into a mode name and its description, and the row is lit when
    // its name equals the collected mode string.
    for ((m, said) in TRANSITIONS) {
        // Passing null as the indication gives no ripple, and remember keeps the same interaction
        // source across recompositions. The click goes through felt before Crossfade.set.
        Column(Modifier.padding(bottom = 10.dp).clickable(
            remember { MutableInteractionSource() }, null, onClick = felt { Crossfade.set(m) },
        )) {
            BasicText(m, style = pixel(14.sp, if (mode == m) Ink.ink else Ink.dim))
            BasicText(said, style = pixel(12.sp, if (mode == m) Ink.mid else Ink.dim))
        }
    }
    // The record and length picks only show while transitions are on.
    if (mode != "off") {
        // Records is collected inside the check, so it is only observed while the mode is not
        // "off".
        val records by Crossfade.records.collectAsState()
        BasicText("a record played in order", Modifier.padding(top = 4.dp), style = pixel(12.sp, Ink.mid))
        Spacer(Modifier.height(6.dp))
        Row(Modifier.padding(bottom = 12.dp)) {
            // The two words split on one boolean, so exactly one is lit: false lights "as made"
            // and true lights "mixed too".
            Word("as made", pixel(14.sp, if (!records) Ink.ink else Ink.dim), Modifier.padding(end = 26.dp), 8.dp, onClick = { Crossfade.records(false) })
            Word("mixed too", pixel(14.sp, if (records) Ink.ink else Ink.dim), Modifier, 8.dp, onClick = { Crossfade.records(true) })
        }
    }
    if (mode != "off") {
        // Each entry of LENGTHS is lit by equality with the collected length. For example, a
        // length of 0 lights "as they fit", and a length equal to some nonzero l lights "l s".
        val length by Crossfade.length.collectAsState()
        BasicText("how long each blend", style = pixel(12.sp, Ink.mid)); Spacer(Modifier.height(6.dp))
        Row(Modifier.padding(bottom = 12.dp)) {
            // A length of 0 lets the blend fit the songs.
            for (l in Crossfade.LENGTHS) Word(if (l == 0) "as they fit" else "$l s", pixel(14.sp, if (length == l) Ink.ink else Ink.dim), Modifier.padding(end = 26.dp), 8.dp, onClick = { Crossfade.length(l) })
        }
    }
    if (mode == "automix") {
        // The automix version pick appears only for the "automix" mode, with true meaning v1.
        val v1 by Crossfade.v1.collectAsState()
        BasicText("which automix", style = pixel(12.sp, Ink.mid)); Spacer(Modifier.height(6.dp))
        Row(Modifier.padding(bottom = 6.dp)) {
            Word("automix v1", pixel(14.sp, if (v1) Ink.ink else Ink.dim), Modifier.padding(end = 26.dp), 8.dp, onClick = { Crossfade.v1(true) })
            Word("automix v2", pixel(14.sp, if (!v1) Ink.ink else Ink.dim), Modifier, 8.dp, onClick = { Crossfade.v1(false) })
        }
        // The description under the pick follows v1, so it changes along with the lit word.
        BasicText(
            if (v1) "long blends, the two songs over each other, endings faded out"
            else "endings that stop sharp kept whole, a blend ended where the new song lifts, voices kept apart. heavier: a few seconds of hard work for your processor as each new song starts",
            Modifier.padding(bottom = 12.dp), style = pixel(12.sp, Ink.mid),
        )
    }
    // While the output is held exclusively the blend rests.
    if (mode != "off" && sound.exclusive) {
        // This note shows only while both checks hold.
        BasicText("resting now: the output's had alone (sound, above)", style = pixel(12.sp, Ink.ink))
        Spacer(Modifier.height(8.dp))
    }
}
