/*
 * Reads and writes Compose state holders through small named helpers, so the player column can
 * reach each value from one place. Getters return the holder's current value, and setters assign a
 * new one, so reading inside a composable subscribes it to recomposition. The composables below
 * use these helpers to draw the tappable Heard word and the current song's cover.
 */
package app.ink.music

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

/**
 * Returns the value held at the moment of the call; it does not subscribe anything unless called
 * during composition.
 */
private fun railOffer(offer: androidx.compose.runtime.State<Update?>): Update? { return offer.value }

private fun pairingPeers(peers: androidx.compose.runtime.State<List<Sync.Peer>>): List<Sync.Peer> { return peers.value }

private fun pairingHidden(hidden: androidx.compose.runtime.State<Boolean>): Boolean { return hidden.value }

private fun pairingCode(code: androidx.compose.runtime.State<String>): String { return code.value }

private fun pairingLink(link: androidx.compose.runtime.State<String?>): String? { return link.value }

// --- NOW — the player column ----------------------------------------------------

fun nowSleep(sleep: androidx.compose.runtime.State<Long>): Long { return sleep.value }

private fun nowTick(tick: androidx.compose.runtime.State<Long>): Long { return tick.value }

/**
 * The menu offset is null when nothing is stored, and the paired setter below may write null back.
 */
private fun nowMenuAt(menuAt: androidx.compose.runtime.MutableState<Offset?>): Offset? { return menuAt.value }

private fun nowSetMenuAt(menuAt: androidx.compose.runtime.MutableState<Offset?>, v: Offset?) { menuAt.value = v }

private fun nowPos(pos: androidx.compose.runtime.State<Long>): Long { return pos.value }

private fun nowHeard(heard: androidx.compose.runtime.State<Heard?>): Heard? { return heard.value }

private fun nowOn(on: androidx.compose.runtime.State<Casting.Speaker?>): Casting.Speaker? { return on.value }

private fun nowPathDown(pathDown: androidx.compose.runtime.MutableState<Boolean>): Boolean { return pathDown.value }

private fun nowSetPathDown(pathDown: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) { pathDown.value = v }

private fun nowOver(over: androidx.compose.runtime.State<Boolean>): Boolean { return over.value }

private fun nowDragging(dragging: androidx.compose.runtime.MutableState<Boolean>): Boolean { return dragging.value }

private fun nowSetDragging(dragging: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) { dragging.value = v }

private fun nowNow(now: androidx.compose.runtime.State<Player.Now?>): Player.Now? { return now.value }

private fun nowTrouble(trouble: androidx.compose.runtime.State<String?>): String? { return trouble.value }

private fun nowShows(shows: androidx.compose.runtime.MutableState<String>): String { return shows.value }

private fun nowSetShows(shows: androidx.compose.runtime.MutableState<String>, v: String) { shows.value = v }

/**
 * Unwraps the Dp to a plain Float in dp units, not pixels, so callers must convert it before
 * drawing.
 */
private fun nowWide(wide: androidx.compose.runtime.State<Dp>): Float { return wide.value.value }

//  the waking: alpha 0→1 and a little risen

private fun risingLayer(shown: Animatable<Float, AnimationVector1D>, graphicsLayer: GraphicsLayerScope) {
    // Alpha follows the animation directly, so shown 0 is invisible and shown 1 is opaque.
    graphicsLayer.alpha = shown.value
    // The offset shrinks linearly to zero as shown reaches 1; at shown 0.5 the layer sits 0.5 ×
    // 0.6 = 0.3 of the drift distance below its place.
    graphicsLayer.translationY = (1f - shown.value) * with(graphicsLayer) { Motion.drift.toPx() } * 0.6f // rises only a little
}

/**
 * Draws nothing when hh is null; otherwise the word uses the ink colour when the Heard is lossless
 * or the path is open, and each tap flips pathDown.
 */
@Composable
private fun nowHeardWord(hh: Heard?, pathDown: androidx.compose.runtime.MutableState<Boolean>) {
    // the Heard line is also a tap target that toggles the path disclosure
    hh?.let { h ->
        Word(
            w = h.word,
            style = pixel(
                size = 12.sp, c = when { h.lossless || nowPathDown(pathDown) -> Ink.ink
                else -> Ink.mid }
            ),
            onTap = { nowSetPathDown(pathDown, !nowPathDown(pathDown)) },
        )
    }
}

@Composable
private fun nowSongCover(n: Player.Now) {
    // An empty album name falls back to the song title, so a song with album "" gets its title as
    // the art key.
    val art = n.song.album.takeIf { it.isNotEmpty() } ?: n.song.title
    CoverOf(
        n.song,
        art,
        modifier = Modifier.fillMaxSize(),
        dimen = 720,
        playing = n.playing
    )
}

/**
 * Overwrites shows unconditionally, the same as nowSetShows.
 */
private fun nowOnWord(w: String, shows: androidx.compose.runtime.MutableState<String>) { shows.value = w }
