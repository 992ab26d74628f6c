/*
 * Builds the "play on" chooser as a full page and as a list that can be reused elsewhere. The list
 * collects state from Casting, SyncHub, TubeAccount and Player and turns each destination into a
 * Place row. The rows come in a fixed order: this computer, then other copies of ink music, then
 * phone pairing, then the speakers Casting has found. Clicking a row calls back into those same
 * objects to move playback, then usually reports the pick through onPicked so the caller can
 * close.
 */
package app.ink.music

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Everything ink music reaches, one list: this computer first, then
 *  anything on the network it can be played on. Picking a name hands the
 *  playing song across. */
@Composable
fun PlayOnPage(onClose: () -> Unit) {
    // This is collected here only to choose the subtitle; PlayOnList collects the same flow
    // itself.
    val speakers by Casting.speakers.collectAsState()
    Column(Modifier.fillMaxSize()) {
        Close(onClose)
        Column(Modifier.padding(start = SIDE, end = SIDE, top = 16.dp)) {
            BasicText("PLAY ON", style = headline(64.sp))
            Spacer(Modifier.height(6.dp))
            BasicText(
                if (speakers.isEmpty()) "looking for speakers on your network"
                else "speakers and tvs on your network",
                style = pixel(12.sp, Ink.mid),
            )
            Spacer(Modifier.height(20.dp))
            PlayOnList(onPicked = onClose)
        }
    }
}

@Composable fun PlayOnList(onPicked: () -> Unit = {}, small: Boolean = false) {
    // search for speakers each time the list is shown
    LaunchedEffect(Unit) { Casting.find() }
    val speakers by Casting.speakers.collectAsState()
    val on by Casting.on.collectAsState()
    val connecting by Casting.connecting.collectAsState()
    val volume by Casting.volume.collectAsState()
    Column {
        // The "here" row is lit whenever nothing is casting. Clicking it brings the music back
        // only if something is casting, but it always reports the pick.
        Place(if (Home.mac) "THIS MAC" else "THIS COMPUTER", "here", on == null, small,
            onClick = { if (on != null) Casting.bringBack(); onPicked() })
        // while playing here, every other copy of ink music that isn't a hub
        // is a place too: picking it hands the music off to it.
        val peers by SyncHub.peers.collectAsState()
        // This holds the id of the peer clicked last, so that row shows the moving message.
        // onPicked isn't called for peers, so the page stays open to show it.
        var handing by remember { mutableStateOf<String?>(null) }
        if (on == null && Player.now.value != null) peers.filter { !it.hub }
            .forEach { p ->
                Place(p.name.uppercase(),
                    if (handing == p.id) "moving it there: ink music open on it takes it"
                    else "ink music", false, small) {
                        handing = p.id
                        SyncHub.handTo(p.id)
                    }
            }
        // no other copy to hand to: offer pairing a phone instead.
        if (on == null && peers.all { it.hub }) {
            val code by TubeAccount.code.collectAsState()
            val link by TubeAccount.link.collectAsState()
            // The delegated value is copied to a local so the null check below can smart-cast it.
            val c = code
            if (c == null)
                // Clicking calls TubeAccount.await. Once the code turns non-null, this row is
                // replaced by the pairing panel.
                Place("YOUR PHONE", "pair one, and what plays here can move there",
                    false, small) { TubeAccount.await() }
            else Column(Modifier.padding(vertical = 10.dp)) {
                BasicText("PAIR YOUR PHONE", style = headline(16.sp),
                    modifier = Modifier.padding(bottom = 10.dp))
                // The QR code is drawn only once a link exists. The code text shows either way.
                link?.let { QrCode(it, Modifier.size(140.dp)) }
                BasicText(c, style = pixel(12.sp, Ink.mid),
                    modifier = Modifier.padding(top = 8.dp))
            }
        }
        for (s in speakers) {
            // Keys are compared, so only the speaker currently being cast to is lit.
            val lit = on?.key == s.key
            // Blank fields are dropped and the maker is shown only for dlna. For example, a dlna
            // speaker with model "M" and maker "K" that is still connecting reads "m · k ·
            // connecting".
            Place(
                s.name.uppercase(),
                listOfNotNull(
                    if (s.group) "group" else null,
                    s.model.lowercase().ifEmpty { null },
                    s.maker.lowercase().ifEmpty { null }.takeIf { s.kind == "dlna" },
                    if (lit && connecting) "connecting" else null,
                ).joinToString(" · "),
                lit, small,
                onClick = {
                    if (!lit) {
                        // The song and queue are read at click time, not from collected state.
                        val n = Player.now.value; val q = Player.queue.value
                        // If something is already casting, playback moves to this speaker.
                        // Otherwise casting starts only when there is a current song and a
                        // non-empty queue, from that song's index and the current position. With
                        // neither, nothing plays, but the pick is still reported.
                        if (on != null) Casting.moveTo(s)
                        else if (n != null && q.isNotEmpty()) Casting.play(s, q, n.index, Player.position.value.toLong())
                        onPicked()
                    }
                },
            )
            // volume steps for the speaker playing now
            if (lit) volume?.let { v ->
                Row(Modifier.padding(start = 2.dp, bottom = 10.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // Each step changes the volume by 0.05, so 0.50 becomes 0.45.
                    Word("quieter", pixel(13.sp, Ink.mid),
                        touch = 8.dp) { Casting.setVolume(v - 0.05f) }
                    Spacer(Modifier.width(18.dp))
                    // The volume is shown as a rounded percent, so 0.45 reads "45%".
                    BasicText("${Math.round(v * 100)}%", style = pixel(13.sp))
                    Spacer(Modifier.width(18.dp))
                    Word("louder", pixel(13.sp, Ink.mid),
                        touch = 8.dp) { Casting.setVolume(v + 0.05f) }
                }
            }
        }
    }
}

/**
 * One hover source drives both the colour fades and the click, and the null indication means no
 * ripple. The name brightens when the row is lit or hovered, while the detail line brightens only
 * on hover. Both colour changes fade over 150 ms.
 */
@Composable private fun Place(name: String, said: String, lit: Boolean, small: Boolean, onClick: () -> Unit) {
    val h = remember { MutableInteractionSource() }
    val over by h.collectIsHoveredAsState()
    val nameCol by animateColorAsState(if (lit || over) Ink.ink else Ink.mid, tween(150), label = "place")
    val saidCol by animateColorAsState(if (over) brighter(Ink.mid) else Ink.mid, tween(150), label = "said")
    Column(Modifier.fillMaxWidth()
        .hoverable(h).pointerHoverIcon(PointerIcon.Hand)
        .clickable(h, null, onClick = felt(onClick = onClick))
        .padding(vertical = 9.dp)) {
        BasicText(name, style = headline(if (small) 18.sp else 26.sp, color = nameCol))
        // An empty detail line is left out so the row has no blank gap.
        if (said.isNotEmpty())
            BasicText(said, style = pixel(12.sp, saidCol))
    }
}
