/*
 * Draws one row of episode controls that cycles playback speed, jumps back 15 seconds or ahead 30,
 * toggles play and skips to the next item by calling Player and Podcasts directly.
 */
package app.ink.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

// ── ui ────────────────────────────────────────────────────────────────

/**
 * Episode controls: play/pause, ± jumps, and the speed word.
 */
@Composable
fun EpisodeControls(n: Player.Now, modifier: Modifier = Modifier) {
    // The speed is read from Podcasts once; after that this local copy drives the label and is
    // written back through setSpeed on every tap.
    var speed by remember { mutableStateOf(Podcasts.speed) }
    // The list order is the tap order, and the cycle wraps to the start after the last entry.
    val steps = listOf(1f, 1.2f, 1.5f, 1.8f, 2f, 0.8f)
    Row(modifier, horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        // A speed not in the list gives indexOf -1, so the cycle restarts at 1; from 2 (index 4)
        // the next speed is 0.8, then (5+1)%6 wraps to 1.
        Word(
            speedSaid(speed),
            headline(20.sp, if (speed != 1f) Ink.ink else Ink.dim),
            Modifier,
            10.dp,
        ) { speed = steps[(steps.indexOf(speed).takeIf { it >= 0 }?.plus(1) ?: 0) % steps.size]; Podcasts.setSpeed(speed) }
        Word("-15", headline(22.sp), Modifier, 10.dp) {
            // Clamped at zero, so at position 9000 the seek goes to 0 rather than -6000.
            Player.seek((Player.position.value - 15_000L).coerceAtLeast(0L))
        }
        Pixel(if (n.playing) PAUSE else PLAY, if (n.playing) "pause" else "play", Ink.ink, Modifier, 3.dp) { Player.toggle() }
        Word("+30", headline(22.sp), Modifier, 10.dp) {
            // A duration of zero or less is not clamped; with duration 60000 and position 45000,
            // 75000 becomes 59000.
            val target = Player.position.value + 30_000L
            // Stay one second short of the end so the episode doesn't finish on a jump.
            Player.seek(if (n.duration > 0L) target.coerceAtMost(n.duration - 1000) else target)
        }
        Pixel(NEXT, "next", Ink.ink, Modifier, 3.dp) { Player.next() }
    }
}

// ── helpers ───────────────────────────────────────────────────────────

/** Playback speed as shown on screen: whole numbers without decimals, otherwise one decimal. */
private fun speedSaid(v: Float): String =
    (if (v % 1f == 0f) v.toInt().toString() else "%.1f".format(Locale.US, v)) + "×"
