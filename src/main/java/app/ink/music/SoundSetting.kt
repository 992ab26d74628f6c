/*
 * The sound row, from Player.sound: where it plays (mpv's outputs), shared or exact, even volume
 * by the tags or measured and to what loudness, and the quality songs stream at (Quality). Each
 * pick hands Player.sound a changed copy, which applies what changed and keeps it. While exact
 * on PipeWire, PipeWireRates lets the output follow each song's rate.
 */
package app.ink.music

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The loudness even volume can aim at, in LUFS. */
private val TARGETS = listOf(-23, -18, -16, -14)

/** Where and how the sound comes out. */
@Composable
fun SoundSetting() {
    val s by Player.sound.collectAsState()
    val quality by Quality.chosen.collectAsState()
    val trouble by Player.outputTrouble.collectAsState()
    // mpv's outputs, asked once the row opens; a device chosen earlier stays listed.
    val outputs by produceState(emptyList<Pair<String, String>>(), s.device) {
        value = withContext(Dispatchers.IO) { Player.outputs() }
    }
    SettingHead("SOUND")
    BasicText("where it plays, and what's done to it on the way", style = pixel(12.sp, Ink.mid))
    trouble?.let { BasicText(it, Modifier.padding(top = 8.dp), pixel(12.sp, Ink.ink)) }
    Spacer(Modifier.height(4.dp))

    PickLabel("plays on")
    val shown = outputs.ifEmpty { listOf(s.device to s.device) }
    Pick(shown.map { (name, description) ->
        (if (name == "auto") "as the system says" else description.ifBlank { name }).lowercase() to (name == s.device)
    }) { Player.sound(s.copy(device = shown[it].first)) }

    PickLabel("shared, or exact: the output to itself, at each song's own rate, nothing added")
    Pick(listOf("shared" to !s.exclusive, "exact" to s.exclusive)) { Player.sound(s.copy(exclusive = it == 1)) }
    if (s.exclusive) BasicText(
        "while exact, even volume, the equalizer and transitions rest" +
            if (Home.linux && PipeWireRates.following) ". pipewire follows each song's rate" else "",
        Modifier.padding(top = 4.dp), pixel(12.sp, Ink.mid))

    PickLabel("even volume: by the songs' tags, or measured as they play")
    Pick(listOf("off" to (!s.even && !s.measured), "by the tags" to (s.even && !s.measured), "measured" to s.measured)) {
        Player.sound(s.copy(even = it != 0, measured = it == 2))
    }
    if (s.measured) {
        PickLabel("as loud as")
        Pick(TARGETS.map { "$it lufs" to (it == s.target) }) { Player.sound(s.copy(target = TARGETS[it])) }
    }

    PickLabel("streams from your server and addons")
    Pick(Quality.WORDS.mapIndexed { i, w -> w to (i == quality) }) { Quality.set(it) }
}
