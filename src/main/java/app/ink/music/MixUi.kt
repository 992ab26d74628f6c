/*
 * composables that show and start tempo mixes, all reading the one shared TempoMixes.state flow,
 * where bpm 0 marks a mix built from a list rather than at a tempo. MixAt picks a tempo and starts
 * a tempo mix, MixWord offers shape words that mix a list, and MixProgress shows a list mix under
 * way. Each hands a matching state to MixFinding, which draws the tempo digit, a four-square pulse
 * clocked from wall time, the songs matched so far and a status line.
 */
package app.ink.music

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.floor

/** the stage of a mix: the digit, the pulse bar, the finding. */
@Composable
fun MixFinding(st: TempoMixes.State) {
    // milliseconds per beat; a bpm of 0 pulses at 120, so 60000 / 120 gives 500 ms.
    val period = 60_000.0 / (if (st.bpm > 0) st.bpm else 120)
    var t by remember { mutableStateOf(0L) }
    // t counts milliseconds since this effect began, and keying on bpm restarts the count whenever
    // the tempo changes.
    LaunchedEffect(st.bpm) {
        val start = System.currentTimeMillis()
        while (true) { paced(30) { t = System.currentTimeMillis() - start } }
    }
    // beats is a fractional beat count; with a 500 ms period and t at 1750, beats is 3.5, step is
    // 3 and within is 0.5.
    val beats = t / period
    val step = (floor(beats).toLong() % 4).toInt()
    val within = (beats - floor(beats)).toFloat()
    Row(verticalAlignment = Alignment.Bottom) {
        // the digit is darkest on each beat and fades toward mid as within grows.
        BasicText(if (st.bpm > 0) "${st.bpm}" else "MIX", style = headline(72.sp, lerp(Ink.mid, Ink.ink, 1f - within)))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.padding(bottom = 14.dp)) {
            Canvas(Modifier.width(52.dp).height(7.dp)) {
                val s = 7.dp.toPx()
                // four squares leave three equal gaps across the canvas width.
                val gap = (size.width - 4 * s) / 3
                for (i in 0..3) {
                    // only the square for the current beat lights, starting full and fading to 0.3
                    // by the beat's end; the first square rests at mid so the bar's start stands
                    // out.
                    val fill = if (i == step) 1f - within * 0.7f else 0f
                    drawRect(
                        color = lerp(if (i == 0) Ink.mid else Ink.dim, Ink.ink, fill),
                        topLeft = Offset(i * (s + gap), 0f),
                        size = Size(s, s),
                    )
                }
            }
            Spacer(Modifier.height(6.dp))
            BasicText(if (st.bpm > 0) "BPM" else "IN STEP", style = pixel(12.sp, Ink.mid))
        }
    }
    Spacer(Modifier.height(12.dp))
    if (st.songs.isNotEmpty()) {
        // what has matched so far, latest first, at most 16
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // reversed puts the latest match first, and keying by id keeps rows steady as the list
            // grows.
            items(st.songs.reversed().take(16), key = { it.id }) { s ->
                BasicText(s.title.uppercase(), style = pixel(12.sp, Ink.mid), maxLines = 1)
            }
        }
        Spacer(Modifier.height(10.dp))
    }
    BasicText(
        when {
            // bpm 0 cases describe a list mix; the later cases describe a mix at a chosen tempo.
            st.bpm == 0 && st.done -> "${st.found} of ${st.of} in step, slowest to fastest, playing"
            st.bpm == 0 -> if (st.playing) "playing, building the set: ${st.read} of ${st.of} read"
                           else "reading tempos: ${st.read} of ${st.of}"
            st.done && st.found == 0 -> "none at ${st.bpm} bpm here. another tempo?"
            st.done -> "${st.found} songs at ${st.bpm} bpm, mixing"
            st.playing -> "${st.found} found, playing. reading ${st.read} of ${st.of}"
            else -> "listening for ${st.bpm}: ${st.read} of ${st.of} read"
        },
        style = pixel(12.sp, Ink.mid),
    )
}

/** tempo words to pick from, and a word that starts a mix at the picked
 *  tempo. */
@Composable
fun MixAt(title: String, heading: String, line: String, start: (Int) -> Unit) {
    val mixState by TempoMixes.state.collectAsState()
    // a mix only counts as ours when its title matches, ignoring case, and it runs at a tempo.
    val ours = mixState?.takeIf { it.title.equals(title, true) && it.bpm > 0 }
    // the picked tempo resets per title, starting from the running mix's tempo or 125.
    var bpm by remember(title) { mutableStateOf(ours?.bpm ?: 125) }
    Column {
        Section(heading, line)
        Row(verticalAlignment = Alignment.Top) {
            for (t in TempoMixes.TEMPOS) {
                Word("${t.toInt()}", pixel(14.sp, if (bpm == t.toInt()) Ink.ink else Ink.dim),
                    Modifier.padding(end = 20.dp), 8.dp) { bpm = t.toInt() }
            }
        }
        Spacer(Modifier.height(12.dp))
        // MIXING shows only while the running mix is unfinished and at the tempo now picked;
        // picking another tempo brings back START THE MIX.
        val live = ours != null && !ours.done && ours.bpm == bpm
        Word(if (live) "MIXING" else "START THE MIX", headline(28.sp), Modifier, 8.dp) { start(bpm) }
        if (ours != null) { Spacer(Modifier.height(16.dp)); MixFinding(ours) }
    }
}

/** a word beside a list of at least three songs: MIXING while that list's
 *  mix is being built, else a shape chooser that mixes the list the moment
 *  a shape is picked. */
@Composable
fun MixWord(title: String, songs: List<Song>?, modifier: Modifier = Modifier, bold: Boolean = false) {
    // lists shorter than three songs get no word at all.
    if (songs.isNullOrEmpty() || songs.size < 3) return
    val state by TempoMixes.state.collectAsState()
    val shape by TempoMixes.shape.collectAsState()
    // a list mix being built for this title is one at bpm 0 that isn't done, and its word has an
    // empty action.
    if (state?.takeIf { it.title == title && it.bpm == 0 && !it.done } != null) {
        Word(if (bold) "MIXING" else "mixing", if (bold) headline(14.sp) else pixel(14.sp, Ink.ink),
            modifier, 8.dp) {}
    } else {
        Box(modifier) {
            // picking a shape stores it as the current one, then starts the list mix with that
            // shape at once; the current shape is marked in the rows.
            DropWord(if (bold) "MIX" else "mix", false, TempoMixes.Shape.entries.map { DropRow(it.word, null, it == shape) { TempoMixes.shape(it); TempoMixes.list(title, songs, it) } }, 14.sp, bold)
        }
    }
}

/** the standing finding for a mix: the digit, the pulse, the words. Empty
 *  until it's that mix speaking. */
@Composable
fun MixProgress(title: String) {
    val state by TempoMixes.state.collectAsState()
    // only a list mix for this title shows, and it keeps showing once done so its final line
    // stays.
    val s = state?.takeIf { it.title == title && it.bpm == 0 } ?: return
    Column(Modifier.padding(top = 16.dp)) { MixFinding(s) }
}
