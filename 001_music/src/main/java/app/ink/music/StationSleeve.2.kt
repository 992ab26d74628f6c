/*
 * Draws a station cover as a dithered dot image with the uppercase title over its lower-left
 * corner. The inner pixel width sets a cell size and grid count n, which key a background build of
 * one ring frame, or eight when moving. An effect steps the shown frame every 220 ms while moving.
 */
package app.ink.music

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.math.ceil

@Composable
fun StationCover(station: Song, modifier: Modifier = Modifier, moving: Boolean = false) {
    BoxWithConstraints(modifier.background(Ink.black).border(1.dp, Ink.ink)) {
        val side = maxWidth.value
        val den  = LocalDensity.current.density
        // Pixel width inside the 1dp border on both sides, e.g. side 100 at density 2 gives 196.
        val px = (side - 2f) * den
        val base = Dither.cell(den)
        val nat = px / base
        // Shrink the cell on small covers so the grid keeps at least 56 cells across
        val cell = if (nat < 56f) (px / 56).toInt().coerceAtLeast(1) else base
        // 196/3 rounds up to 66 cells, within the 24..400 clamp.
        val n = ceil(px / cell).toInt().coerceIn(24, 400)
        // Null until frames are built off the main thread, so nothing draws at first; a change of
        // id, n or moving rebuilds them.
        val cycle by produceState<List<ImageBitmap>?>(null, station.id, n, moving) {
            value = withContext(Dispatchers.Default) {
                val count = if (moving) 8 else 1
                List(count) { StationSleeve.rings(station.id, n, 0.96f, it) }
            }
        }
        var f by remember { mutableIntStateOf(0) }
        LaunchedEffect(moving, cycle) {
            val frames = cycle ?: return@LaunchedEffect
            while (moving && frames.size > 1) {
                delay(220)
                f = (f + 1) % frames.size
            }
        }
        // Modulo covers f left past the end when the list drops from eight frames to one.
        cycle?.let { Dots(it[f % it.size], cell, Modifier.fillMaxSize().padding(1.dp)) }
        Box(
            Modifier.fillMaxSize().padding(start = 1.dp, bottom = (side / 12).dp),
            contentAlignment = Alignment.BottomStart
        ) {
            val words = station.title.split(' ')
            val glyph = 0.74f
            val auto = side / 5.6f
            // Fits the longest word into 84% of the width at 0.74 per letter; 8 letters at side
            // 100 give about 14.2, under auto's 17.9.
            val fit = side * 0.84f / ((words.maxOfOrNull { it.length } ?: 1) * glyph)
            val pt = minOf(auto, fit)
            BasicText(
                station.title.uppercase(),
                Modifier.background(Ink.black).padding(start = (side / 14).dp, top = (side / 40).dp, end = (side / 20).dp),
                headline(pt.sp).copy(lineHeight = (pt * 1.02f).sp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 3
            )
        }
    }
}
