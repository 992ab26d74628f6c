/*
 * Draws a square tile for one station: its cover in the top-left corner, its title sized to fit,
 * and a bar wave along the bottom, with a caption row beneath. Player.now tells the tile whether
 * it is the current song and whether that song is playing. These two flags pick the border colour,
 * the text colours and the wave's alpha, and they decide whether the wave animates. Wave keeps a
 * time value that a frame loop moves forward only while playing, and Infinity draws a small glyph
 * from a character pattern. A tap runs onClick through felt, and the menu offers play or copying
 * station.path.
 */
package app.ink.music

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SignalTile(
    station: Song,
    said: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val now by Player.now.collectAsState()
    // A null now or a different song id makes on false, and playing also needs now.playing to be
    // true.
    val on = now?.song?.id == station.id
    val playing = on && now?.playing == true
    // The art is rebuilt only when the station id changes. When mixtapeArt returns null, no cover
    // is drawn and accent falls back to Ink.ink.
    val art = remember(station.id) {
        Stations.mixtapeArt(station.id)?.let { faceSong(station.title, it) }
    }
    val cover = rememberCover(art, 200)
    val accent = cover?.accent ?: Ink.ink
    Box(modifier) {
        WithMenu({ listOf(listOf("play" to onClick, "copy stream link" to {
            ListOut.copy(station.path)
        })) }) {
            Column(Modifier.fillMaxWidth().clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = felt { onClick() },
            )) {
                BoxWithConstraints(
                    Modifier.fillMaxWidth().aspectRatio(1f).background(Ink.black)
                        .border(1.dp, if (on) Ink.mid else Ink.line),
                ) {
                    val side = maxWidth
                    // Everything scales with the tile side: a 140dp side gives a 10dp inset and a
                    // cover of about 46.7dp.
                    val inset = side / 14
                    if (art != null) {
                        Covered(
                            art,
                            Modifier.padding(start = inset, top = inset).size(side / 3),
                            200,
                        )
                    }
                    val name = station.title.removePrefix("NTS ").uppercase()
                    // The longest word decides the font size so it fits on one line.
                    val longest = name.split(' ').maxOfOrNull { it.length } ?: 1
                    // The size is the smaller of side/7 and the inner width spread over the
                    // longest word. With a 140 side, a 10 inset and an 8-letter word, that is
                    // min(20, 108/5.92 ≈ 18.2), so 18.2sp. An empty name gives longest 0, which
                    // makes the second term infinite, so side/7 wins.
                    val size = minOf(
                        side.value / 7f,
                        (side.value - inset.value * 2) * 0.9f / (longest * 0.74f),
                    )
                    BasicText(
                        name,
                        modifier = Modifier.align(Alignment.CenterStart)
                            .padding(start = inset, top = side / 10, end = inset),
                        style = headline(size.sp).copy(lineHeight = (size * 1.02f).sp),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                    // Hashing the id gives each station its own stable bar shape. The alpha is
                    // full while playing, 0.7 for the current but paused station, and 0.35 for
                    // other stations.
                    Wave(
                        station.id.hashCode(),
                        playing,
                        if (playing) accent else if (on) accent.copy(alpha = 0.7f)
                            else accent.copy(alpha = 0.35f),
                        Modifier.align(Alignment.BottomStart)
                            .padding(start = inset, end = inset, bottom = inset)
                            .fillMaxWidth().height(side / 6),
                    )
                }
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Infinity(if (on) Ink.ink else Ink.mid)
                    BasicText(
                        said.lowercase(),
                        style = pixel(12.sp, if (on) Ink.ink else Ink.mid),
                        overflow = TextOverflow.Ellipsis, maxLines = 1,
                    )
                }
            }
        }
    }
}

// Bars of cells whose heights come from SignalLine; they animate while playing.
@Composable
private fun Wave(seed: Int, moving: Boolean, colour: Color, modifier: Modifier) {
    // t counts seconds of animation and survives pauses, because it lives outside the effect.
    val t = remember { mutableFloatStateOf(0f) }
    LaunchedEffect(moving) {
        if (!moving) return@LaunchedEffect
        // Subtracting the stored t from the first frame time makes a resumed wave carry on from
        // where it stopped instead of jumping back to zero.
        val origin = withFrameMillis { it } - (t.floatValue * 1000).toLong()
        while (true) paced(30) { t.floatValue = (it - origin) / 1000f }
    }
    val cellDp = with(LocalDensity.current) { 2.dp.toPx() }
    Canvas(modifier) {
        // The cell is rounded to whole pixels and is at least 1, so bars stay on the pixel grid.
        // For example, 5.25px becomes 5px.
        val cell = kotlin.math.max(1f, kotlin.math.round(cellDp))
        // Each bar takes one cell plus one cell of gap, so a 300px width with 5px cells gives 30
        // bars.
        val n = (size.width / (cell * 2)).toInt().coerceAtLeast(1)
        val rows = (size.height / cell).toInt().coerceAtLeast(1)
        for (i in 0 until n) {
            val level = if (moving) SignalLine.moving(i, n, seed, t.floatValue)
                else SignalLine.still(i, n, seed)
            // Clamping to 1..rows keeps every bar at least one cell tall and no taller than the
            // canvas, and each bar grows up from the bottom edge.
            val h = (level * rows).toInt().coerceIn(1, rows) * cell
            drawRect(colour, Offset(i * cell * 2, size.height - h), Size(cell, h))
        }
    }
}

// ∞ drawn in cells from SignalLine.INFINITY.
@Composable
private fun Infinity(colour: Color) {
    // A dot is an eighth of 12sp. The canvas is 7 by 5 dots, and each '#' fills the d-sized square
    // at its column x and row y.
    val dot = with(LocalDensity.current) { 12.sp.toDp() } / 8
    Canvas(Modifier.size(dot * 7, dot * 5)) {
        val d = size.width / 7
        SignalLine.INFINITY.forEachIndexed { y, row -> row.forEachIndexed { x, c ->
            if (c == '#') drawRect(colour, Offset(x * d, y * d), Size(d, d))
        } }
    }
}
