/*
 * The similar row: when what you chose runs out, whether more like it follows, and from where.
 * The switch and the source are the player's (Player.radio, Player.radioMode); what follows is
 * found by Radio from Similar's neighbours: Deezer, Last.fm and ListenBrainz.
 */
package app.ink.music

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** More like it, once the queue runs out. */
@Composable
fun SimilarSetting() {
    val on by Player.radio.collectAsState()
    val mode by Player.radioMode.collectAsState()
    SettingHead("SIMILAR")
    BasicText(
        "when what you chose runs out, more like it carries on: songs that go with it, as deezer, last.fm and listenbrainz hear them",
        style = pixel(12.sp, Ink.mid),
    )
    Spacer(Modifier.height(12.dp))
    Pick(listOf("on" to on, "off" to !on)) { Player.radio(it == 0) }
    // Where the songs come from matters only while it is on.
    if (on) {
        PickLabel("from")
        val modes = Radio.Mode.entries
        Pick(modes.map { it.word to (it == mode) }) { Player.radioMode(modes[it]) }
    }
}
