/*
 * Draws a square, looping dot-matrix image for one station from nothing but its id. colorOf picks
 * the one lit colour from the id's hash. cells turns a width in pixels into a grid size that stays
 * within 56 to 160. rings lays out one frame on that grid, using smooth for its fades, then packs
 * it into a Compose bitmap. The palette and threshold table are fixed constants, so results depend
 * only on the arguments.
 */
package app.ink.music

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.roundToInt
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
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.math.ceil

// Generative "sleeve" for a radio station — the album-cover stand-in.
//
// Each station gets a stable colour plus a LOOPING field of rings,
// pushed through a Bayer ordered-dither, so a station reads as a dot
// matrix of its own colour on black.
//
// The loop is authored, not rendered: the phase advances by 1/FRAMES
// per frame, so frame FRAMES equals frame 0 and the caller cycles the
// index.
//
// Everything here is DERIVED from the station id's hashCode: the same
// station always looks the same, and adding one never disturbs the
// others — no per-station art needed.
object StationSleeve {

    /**
     * At frame 8 the phase is 1, which gives the same cosine as phase 0, so frames 0 to 7 form the
     * loop.
     */
    const val FRAMES = 8

    // 4x4 Bayer thresholds.
    private val BAYER = intArrayOf(0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5)

    // One pigment per station — the colour is the station's face, so
    // each is one deliberate ink rather than a photo's range.
    private val COLORS = longArrayOf(
        0xFFE8502AL,
        0xFFF2A93BL,
        0xFFE9D65BL,
        0xFF7BC86CL,
        0xFF3FB8AFL,
        0xFF4AA3F0L,
        0xFF7B6CF6L,
        0xFFC86DD7L,
        0xFFF26FA8L,
        0xFF9AD0ECL,
        0xFFEF7D57L,
        0xFF5BD6A0L,
    ).map { it.toInt() }

    /** Stable pigment for a station id. */
    fun colorOf(id: String): Int =
        COLORS[Math.floorMod(id.hashCode() * 31 + 7, COLORS.size)]

    /** Re-bin cell count for a card width — fixed cell SIZE so density
     *  reads like print rather than growing with the frame. */
    fun cells(px: Float, density: Float): Int =
        (px / (3 * density)).roundToInt().coerceIn(56, 160)

    /**
     * One loop frame at [cells] resolution. Per station: one set of
     * concentric rings whose centre and wavelength are seeded by the id,
     * banded by `((1+cos)/2)^1.6`, falling off with distance, and lit
     * only where it clears that cell's own Bayer threshold, so the field
     * REFORMS as a dot matrix instead of gliding. The phase is
     * `frame / FRAMES`, so cycling the frame loops seamlessly. Rows fade
     * out approaching [clear] and are black below it.
     */
    fun rings(id: String, cells: Int, clear: Float, frame: Int = 0): ImageBitmap {
        val s = id.hashCode()
        // Reads the k-th 4-bit nibble of the hash as a fraction, so nibble 15 gives 1f and nibble
        // 0 gives 0f.
        fun r(k: Int) = ((s ushr (k * 4)) and 0xF) / 15f

        val ox = 0.09f + 0.08f * r(0) // ring centre sits near the left edge
        // The centre sits 0.02 above clear, so it lies inside the band where rows are fading out.
        val oy = clear - 0.02f
        // The ring spacing falls between 0.085 and 0.12 of the grid width.
        val lambda = 0.085f + 0.035f * r(1)
        val phase = frame / FRAMES.toFloat() // 0 ≡ 1

        val dot = colorOf(id)
        val px = IntArray(cells * cells)
        for (j in 0 until cells) {
            val y = (j + 0.5f) / cells
            // The fade is 1 above clear-0.10 and 0 from clear down, eased in between. For example,
            // with clear 0.8, a row at y 0.75 gets a fade of 0.5.
            val clearFade = 1f - smooth(clear - 0.10f, clear, y)
            if (clearFade <= 0f) {
                for (i in 0 until cells) px[j * cells + i] = 0xFF000000.toInt()
                continue
            }
            for (i in 0 until cells) {
                val x = (i + 0.5f) / cells
                val d = hypot(x - ox, y - oy)
                // A crest forms where d/lambda - phase is a whole number, so over one loop each
                // crest moves outward by exactly lambda.
                val band = 0.5f + 0.5f * cos(2 * PI * (d / lambda - phase)).toFloat()
                // The falloff reaches zero at distance 1.15 and is clamped there, so pow never
                // sees a negative base.
                val fall = (1f - d / 1.15f).coerceAtLeast(0f).pow(0.8f)
                // The middle smooth term blanks a small disc around the centre. The 1.25 factor
                // lets the brightest cells pass even the top threshold.
                val i2 = band.pow(1.6f) * fall * clearFade * smooth(0.03f, 0.09f, d) * 1.25f
                val thr = BAYER[(j and 3) * 4 + (i and 3)]
                // Thresholds run from 0.03125 for thr 0 to 0.96875 for thr 15.
                val on = i2 > (thr + 0.5f) / 16f
                px[j * cells + i] = if (on) dot else 0xFF000000.toInt()
            }
        }

        // ARGB ints written little-endian are BGRA bytes for Skia.
        val bytes = ByteBuffer.allocate(px.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        bytes.asIntBuffer().put(px)
        val info = ImageInfo(
            cells, cells,
            ColorType.BGRA_8888,
            ColorAlphaType.OPAQUE,
        )
        // The row stride is cells*4 bytes, which matches one 4-byte pixel per cell.
        return Image.makeRaster(info, bytes.array(), cells * 4).toComposeImageBitmap()
    }

    /**
     * This is the smoothstep curve 3t²-2t³ on t clamped to 0..1. It requires a ≠ b, which holds
     * for every call here.
     */
    private fun smooth(a: Float, b: Float, x: Float): Float {
        val t = ((x - a) / (b - a)).coerceIn(0f, 1f)
        return t * t * (3 - 2 * t)
    }
}

/*
 * Draws a station cover as a dithered dot image with the uppercase title over its lower-left
 * corner. The inner pixel width sets a cell size and grid count n, which key a background build of
 * one ring frame, or eight when moving. An effect steps the shown frame every 220 ms while moving.
 */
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
