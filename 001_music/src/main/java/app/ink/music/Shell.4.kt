/*
 * Builds the rail's pairing panel from shared flows: SyncHub peers and RailPair's hidden flag
 * decide whether it shows, and TubeAccount's code and link pick between the offer and the QR view.
 */
package app.ink.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Pairing panel in the navigation rail: hidden once a peer is known or it was put away,
// otherwise it offers pairing, then shows the link as a QR code with the pairing code.
@Composable
private fun RailPairing() {
    val peers by SyncHub.peers.collectAsState()
    val hidden by RailPair.hidden.collectAsState()
    // Returning here skips the code and link collection and the LaunchedEffect below.
    if (peers.isNotEmpty() || hidden) return
    val code by TubeAccount.code.collectAsState()
    val link by TubeAccount.link.collectAsState()
    // Runs once each time the panel enters composition, and starts TubeAccount.await() only when
    // RailPair.first() holds and no code exists yet.
    LaunchedEffect(Unit) { if (RailPair.first() && TubeAccount.code.value == null) TubeAccount.await() }
    Column(
        modifier = Modifier.padding(end = 18.dp, bottom = 22.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (code == null) {
            Word("PAIR YOUR PHONE", headline(16.sp), gap = 6.dp) { TubeAccount.await() }
            Word("not now", pixel(12.sp, Ink.mid), Modifier.padding(top = 6.dp), 6.dp) { RailPair.putAway() }
        } else {
            BasicText("PAIR YOUR PHONE", Modifier.padding(bottom = 10.dp), style = headline(16.sp))
            // The QR code is drawn only once a link arrives, so the code text can appear without
            // it.
            link?.let { QrCode(it, Modifier.size(140.dp)) }
            // A delegated property cannot be smart-cast, so the `code == null` check above does
            // not carry over and `!!` is needed.
            BasicText(code!!, Modifier.padding(top = 8.dp), style = pixel(12.sp, Ink.mid))
            // Unlike "not now", this stops TubeAccount rather than setting RailPair's hidden flag.
            Word("hide", pixel(12.sp, Ink.mid), Modifier.padding(top = 6.dp), 6.dp) { TubeAccount.stop() }
        }
    }
}
