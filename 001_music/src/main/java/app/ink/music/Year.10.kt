/*
 * Renders a year's "how it sounded" panel: the year's listens are reduced to hi-res, lossless and
 * lossy shares, shown as a counted-up lossless percentage, a single weighted bar and one fading
 * legend row per format. The same colour is used for each format in the bar and in its legend row,
 * so the rows act as the bar's key. Animations are staged: the figure counts for 1200 ms, and the
 * legend rows fade in after that, one by one.
 */
package app.ink.music

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * How it sounded: what share of the year's listening was hi-res, lossless or
 * lossy, drawn as one bar with a line of words for each format.
 */
@Composable
private fun Sounded(y: Year, modifier: Modifier) {
    // Keyed on y, so the shares are recomputed only when a different year is passed in.
    val sound = remember(y) { soundOf(y.listens) }
    val first = y.records.firstOrNull()?.first
    val song = first?.song()
    val cover = rememberCover(song, 320)
    // The accent comes from the cover of the year's first record, and falls back to Ink.ink when
    // there is no cover, including when records is empty.
    val accent = cover?.accent ?: Ink.ink

    Column(
        modifier,
        verticalArrangement = Arrangement.Top,
    ) {
        Head("HOW IT SOUNDED")
        Spacer(Modifier.height(16.dp))
        // No listen had a format that could be placed.
        if (sound == null) {
            BasicText("nothing heard that ink music knows the format of", style = pixel(12.sp, Ink.mid))
        } else {
            // Hi-res counts as lossless here, so hiRes 0.2 and lossless 0.5 give a target of 70.
            val lossless = sound.hiRes + sound.lossless
            val counted = remember { Animatable(0f) }
            LaunchedEffect(Unit) {
                // Count up to the figure rather than showing it at once.
                counted.animateTo(
                    lossless * 100,
                    tween(1200, easing = Motion.expo))
            }
            // toInt truncates, so 69.9 is shown as 69 while the count is running.
            BasicText("${counted.value.toInt()}%", style = headline(120.sp).copy(lineHeight = 120.sp))
            BasicText("of it lossless", style = pixel(14.sp, Ink.mid))
            Spacer(Modifier.height(28.dp))
            Row(
                Modifier.fillMaxWidth().height(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Compose rejects a weight that is not positive, so a format with a zero share
                // gets no segment at all.
                if (sound.hiRes > 0) Box(Modifier.weight(sound.hiRes).fillMaxHeight().background(accent))
                if (sound.lossless > 0) Box(Modifier.weight(sound.lossless).fillMaxHeight().background(accent.copy(alpha = 0.55f)))
                if (sound.lossy > 0) Box(Modifier.weight(sound.lossy).fillMaxHeight().background(Ink.dim))
            }
            Spacer(Modifier.height(18.dp))
            @Composable
            fun part(i: Int, color: Color, word: String, share: Float, said: String) {
                // Returning early skips the remember and LaunchedEffect calls, so a zero-share
                // format never fades in.
                if (share <= 0f) return
                val fade = remember { Animatable(0f) }
                // Each row's delay grows by 220 ms: row 1 starts at 1320 ms, row 2 at 1540 ms and
                // row 3 at 1760 ms, all after the 1200 ms count.
                LaunchedEffect(Unit) { fade.animateTo(1f, tween(Motion.rise, delayMillis = 1100 + 220 * i)) }
                Row(Modifier.fillMaxWidth().alpha(fade.value)) {
                    Box(Modifier.size(10.dp).align(Alignment.CenterVertically).background(color))
                    Spacer(Modifier.width(12.dp))
                    BasicText("${(share * 100).toInt()}% $word", style = headline(16.sp))
                    Spacer(Modifier.width(12.dp))
                    // weight(1f) gives the note only the width left after the figure, so a long
                    // note is cut with an ellipsis.
                    BasicText(said, style = pixel(11.sp, Ink.mid),
                        maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                }
            }
            part(1, accent, "hi-res", sound.hiRes, "past cd: more bits, or more khz")
            part(2, accent.copy(alpha = 0.55f), "lossless", sound.lossless, "cd quality, as recorded")
            part(3, Ink.dim, "lossy", sound.lossy, "made smaller: streams, mp3s")
            Spacer(Modifier.height(24.dp))
            // An empty top leaves out both the heading and the format name.
            if (sound.top.isNotEmpty()) {
                BasicText("HEARD MOST AS", style = headline(16.sp, Ink.mid))
                BasicText(sound.top.uppercase(), style = headline(34.sp))
            }
        }
    }
}
