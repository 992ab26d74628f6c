/*
 * Resolves up to eight new-to-you artists into one tube-backed top song each, then starts them as
 * a radio queue on the Swing event thread.
 */
package app.ink.music

import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withTimeoutOrNull

/** turn the first eight new-to-you artists into a playing radio queue */
suspend fun CoroutineScope.station() {
    // each artist gets up to 8 seconds to resolve; its first tube-backed top song joins the queue
    val tracks = Discover.newToYou.value.take(8).mapNotNull { n ->
        withTimeoutOrNull(8000) { Artists.of(n.artist.name, n.artist.id).firstOrNull { it != null } }
            ?.top?.firstOrNull { it.tube }
    }
    // Artists that timed out or had no tube song were dropped; if none are left, the player is not
    // touched.
    if (tracks.isEmpty()) return
    SwingUtilities.invokeLater {
        if (!Player.radio.value) Player.radio(true) // switch to the radio queue first
        Player.play(tracks)
    }
}
