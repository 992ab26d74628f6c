/*
 * Draws three kinds of cover art in Compose: a lettered cover built from the title's initials, a
 * grid showing how much of the year has passed, and a wrapper that pulses its content. Lettered
 * and YearArt each fill their space with a black, bordered box and finish by calling cell().
 * Heartbeat works on its own and scales any content through a graphics layer.
 */
package app.ink.music

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

// Lettered art: the album's title as type instead of a cover, coloured deterministically
// from the title.
@Composable fun Lettered(name: String) {
    // When Hand.dots is set, DotListCover is drawn with an empty list instead, and nothing below
    // runs.
    if (Hand.dots) { DotListCover(emptyList(), name); return }
    BoxWithConstraints(Modifier.fillMaxSize().background(Ink.black).border(1.dp, Ink.line)) {
        // Takes the first letter of each whitespace-separated word, uppercases it and keeps at
        // most two, so "the 2 dark side" gives "TD" because "2" has no letter.
        val initial = name.trim().split(Regex("\\s+")).mapNotNull { w -> w.firstOrNull { it.isLetter() }?.uppercaseChar() }.take(2).joinToString("")
        // A blank title, or one with no letters, shows "?".
        val letter = initial.ifEmpty { "?" }
        // size by letter count: one letter owns the cell, two share it.
        val size = if (letter.length == 1) (maxWidth * 0.9f).coerceAtMost(maxHeight * 0.9f) else (maxWidth * 0.9f).coerceAtMost(maxHeight * 0.52f)
        val palette = listOf(Ink.text, Ink.accent, Ink.dim)
        // The fold multiplies by 31 and can overflow into negatives, so mod rather than % keeps
        // the index in 0..2; the same title always gets the same colour.
        val color = palette[name.fold(0) { a, ch -> a * 31 + ch.code }.mod(palette.size)] // the title picks the ink
        // Converting the Dp size through the density makes the glyph scale with the cell.
        Text(letter, color = color, fontFamily = Playfair, fontWeight = FontWeight.Black, fontSize = with(LocalDensity.current) { size.toSp() }, modifier = Modifier.align(Alignment.Center))
        cell()
    }
}

// Year at a glance: squares that fill as the days of the year pass — done days solid,
// today in the accent, nothing beyond it.
@Composable private fun YearArt(minutes: Long) {
    val now = remember { LocalDate.now() }
    // This is the fraction of the year before today: day 1 gives 0, and day 183 of 366 gives
    // 182/366, about 0.497.
    val gone = (now.dayOfYear - 1f) / now.lengthOfYear()
    BoxWithConstraints(Modifier.fillMaxSize().background(Ink.black).border(1.dp, Ink.line)) {
        Canvas(Modifier.fillMaxSize().padding(14.dp)) {
            val cols = Pack.WEEKS; val rows = 53
            // The cell takes the tighter of the two fits, shrunk to 76%; x0 and y0 then centre the
            // grid.
            val cell = (minOf(size.width / cols, size.height / rows) * 0.76f)
            val x0 = (size.width - cols * cell) / 2f; val y0 = (size.height - rows * cell) / 2f
            // The square for today is the elapsed fraction times the square count, truncated.
            val done = (gone * rows * cols).toInt()
            for (i in 0 until rows * cols) {
                // Squares are laid out row by row: column i % cols, row i / cols.
                val p = Offset(x0 + cols * cell / cols * (i % cols), y0 + rows * cell / rows * (i / cols))
                // Dots mode draws every square, lit up to and including today; square mode draws
                // nothing past today.
                when { Hand.dots -> drawCircle(if (i <= done) Ink.text else Ink.line, cell * 0.26f, p + Offset(cell / 2, cell / 2))
                    i < done -> drawRect(Ink.text, p, Size(cell * 0.82f, cell * 0.82f))
                    i == done -> drawRect(Ink.accent, p, Size(cell * 0.82f, cell * 0.82f)) }
            }
        }
        Text(now.year.toString(), color = Ink.dim, fontSize = 10.sp, fontWeight = FontWeight.Black, modifier = Modifier.align(Alignment.TopStart).padding(16.dp))
        // The percentage is truncated, so 0.997 shows as 99%.
        Text("${(gone * 100).toInt()}%", color = Ink.text, fontSize = 22.sp, fontWeight = FontWeight.Black, modifier = Modifier.align(Alignment.Center))
        cell()
    }
}

// A fixed pulse around the content. Baked keyframes: two beats, then rest to the end of the cycle.
@Composable private fun Heartbeat(content: @Composable () -> Unit) {
    val transition = rememberInfiniteTransition(label = "beat")
    // The start and end values are both 1f, so all the movement comes from the keyframes.
    val scale by transition.animateFloat(1f, 1f, animationSpec = infiniteRepeatable(keyframes {
        durationMillis = 1000
        1f at 0
        1.015f at 200; 1f at 400; 1.03f at 600; 1f at 850 // the second beat is the stronger
        1f at 1000
    }), label = "beat")
    // A centred origin makes the pulse grow evenly; graphicsLayer scales only the drawing, not the
    // layout.
    Box(Modifier.graphicsLayer { scaleX = scale; scaleY = scale; transformOrigin = TransformOrigin(0.5f, 0.5f) }) { content() }
}
