/*
 * The phone row: the phones paired with this computer (SyncHub's peers), each of which can be let
 * go, and the pairing itself. Pairing asks TubeAccount to wait for a phone: its code (Handover's
 * six digits) and its link, drawn as a QR code for the phone to scan, stay up until a phone
 * answers or they're put away. The YouTube row hands a sign-in over through the same pairing.
 */
package app.ink.music

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Your phones, and pairing another. */
@Composable
fun PhoneSetting() {
    val peers by SyncHub.peers.collectAsState()
    SettingHead("YOUR PHONE")
    BasicText(
        "ink music on your phone too: loves, lists and the queue kept in step, and what plays on one carried on on the other",
        style = pixel(12.sp, Ink.mid),
    )
    Spacer(Modifier.height(12.dp))
    for (p in peers) {
        Row(Modifier.padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                BasicText(p.name.lowercase(), style = pixel(14.sp))
                // A phone never heard from since pairing has seen = 0.
                BasicText(if (p.seen > 0) "last heard ${MusicVideos.ago(p.seen)}" else "paired",
                    style = pixel(12.sp, Ink.mid))
            }
            Word("let it go", pixel(14.sp, Ink.mid), Modifier, 8.dp) { SyncHub.forget(p.id) }
        }
    }
    Pairing(if (peers.isEmpty()) "PAIR YOUR PHONE" else "PAIR ANOTHER")
}

/**
 * [offer] starts the pairing; while it waits, the link as a QR code and the code beneath it, then
 * what the pairing said last.
 */
@Composable
internal fun Pairing(offer: String) {
    val code by TubeAccount.code.collectAsState()
    val link by TubeAccount.link.collectAsState()
    val said by TubeAccount.said.collectAsState()
    Spacer(Modifier.height(12.dp))
    // Copied so the null check smart-casts.
    val c = code
    if (c == null) Word(offer, headline(28.sp), Modifier, 8.dp) { TubeAccount.await() }
    else {
        // The QR code comes once the link is there; the code shows at once.
        link?.let { QrCode(it, Modifier.size(160.dp)) }
        BasicText(c, Modifier.padding(top = 10.dp), headline(24.sp))
        BasicText("scan it in ink music on your phone; the same code shows there", style = pixel(12.sp, Ink.mid))
        Word("put it away", pixel(14.sp, Ink.mid), Modifier.padding(top = 6.dp), 8.dp) { TubeAccount.stop() }
    }
    said?.let { BasicText(it, Modifier.padding(top = 8.dp), pixel(12.sp, Ink.ink)) }
}
