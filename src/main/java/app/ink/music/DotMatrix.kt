/*
 * Switches the app between its usual type and a dot-matrix look by putting fonts into Hand and
 * turning its dots on or off. The on flow and the marker file are meant to agree, and found is
 * only ever set to true.
 */
package app.ink.music

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import java.util.Random
import kotlin.math.hypot
import kotlin.math.sin

/**
 * The dot-matrix mode: Doto, Space Grotesk and Space Mono on the surfaces of [Hand], plus its dots.
 *
 * The mode persists as a marker file in [Home.dir] (`dot-matrix`) and comes on with the app when
 * present. [found] stays set once seen (`dot-matrix-found`).
 */
object DotMatrix {
    /** Doto, ExtraBold and full round. */
    val doto = FontFamily(
        Font(
            "doto-round", bytes("doto"),
            weight = FontWeight.ExtraBold, style = FontStyle.Normal,
            variationSettings = FontVariation.Settings(FontVariation.weight(800), FontVariation.Setting("ROND", 100f)),
        )
    )
    /** Space Grotesk at weight 500. */
    val Grotesk = FontFamily(
        Font(
            "space-grotesk-500", bytes("space_grotesk"),
            weight = FontWeight.Medium, style = FontStyle.Normal,
            variationSettings = FontVariation.Settings(FontVariation.weight(500)),
        )
    )
    val GroteskBold = FontFamily(
        Font(
            "space-grotesk-700", bytes("space_grotesk"),
            weight = FontWeight.Bold, style = FontStyle.Normal,
            variationSettings = FontVariation.Settings(FontVariation.weight(700)),
        )
    )
    /** Space Mono, with the default weight and style. */
    val Mono = FontFamily(Font("space-mono", bytes("space_mono")))

    /**
     * The marker's presence alone means on; its contents are never read.
     */
    private val file = File(Home.dir, "dot-matrix")
    private val foundFile = File(Home.dir, "dot-matrix-found")

    val on = MutableStateFlow(file.exists())

    /** Whether the mode has been found before — stays true once set. */
    val found = MutableStateFlow(file.exists() || foundFile.exists())

    /** The mix level the detent snaps to: ln 22 / ln 1000 (≈0.447). */
    val A_AT = (Math.log(22.0) / Math.log(1000.0)).toFloat()

    /** Apply the mode to every surface it touches. Idempotent. */
    init {
        // This block follows the fonts and on in declaration order, so they are initialised before
        // apply reads them.
        apply()
    }

    /** Reads a bundled `.ttf` resource by name. */
    private fun bytes(name: String): ByteArray =
        DotMatrix::class.java.getResourceAsStream("/$name.ttf")!!.use { it.readBytes() }

    /**
     * The first call runs init; the surfaces are then set again from the current on value.
     */
    fun start() = apply()

    private fun apply(to: Boolean = on.value) {
        Hand.headline = if (to) GroteskBold else null
        Hand.small = if (to) Mono else null
        Hand.display = if (to) doto else null
        Hand.dots = to
    }

    /** Flip: filesystem, then the surfaces, then the flow. */
    fun set(value: Boolean) {
        // A failure to create or delete the marker is swallowed, so the mode still flips in memory
        // even when it cannot be saved.
        runCatching { if (value) file.createNewFile() else file.delete() }
        runCatching { foundFile.createNewFile() }
        // Turning the mode off still marks it found.
        found.value = true
        apply(value)
        on.value = value
    }

    /**
     * Compares in log space against 440 Hz with a tolerance of 0.03 × ln 1000 ≈ 0.207, so anything
     * from about 358 Hz to 541 Hz counts as A.
     */
    fun isA(hz: Double): Boolean = kotlin.math.abs(Math.log(hz / 440.0)) < 0.03 * Math.log(1000.0)

    /** The value the mix actually reaches for [t] — a level that reads as A snapped to [A_AT]. */
    fun detent(t: Float): Float = if (isA(FrequencyMix.hzOf(t.toDouble()))) A_AT else t
}

/*
 * Draws the dot-matrix pieces of the skin: single matter cells, dotted numerals, dotted progress
 * lines and generated list covers. The functions cell and numeral check Hand.dots on every call
 * and pick dots or the flat look. DotLine and DotListCover draw dots whatever that flag says.
 * DotListCover seeds its pattern from the name's hash, so the same name always gives the same
 * cover.
 */
/** Dot-matrix skin: drawing and type primitives that switch between flat cells and dots.
 *
 *  Everything here degrades to the flat skin when [Hand.dots] is off, so switching styles can
 *  never leave a half-dotted screen. */

// ── primitives ─────────

/** A matter cell at a grid slot: square in Ink, a dot in Dots — same rect in, same spot out. */
internal fun DrawScope.cell(color: Color, topLeft: Offset, size: Size) {
    if (Hand.dots) {
        // A radius of 0.45 of the shorter side leaves a small gap between neighbours; a 10×8 cell
        // gets r = 3.6, centred in the slot.
        val r = minOf(size.width, size.height) * 0.45f
        drawCircle(color, r, Offset(topLeft.x + size.width / 2, topLeft.y + size.height / 2))
    } else drawRect(color, topLeft, size)
}

/** The dotted face for a text style: the Doto family with slightly tighter letter spacing
 *  when dots are on, the style unchanged otherwise. */
internal fun numeral(style: TextStyle): TextStyle =
    if (Hand.dots) style.copy(fontFamily = DotMatrix.doto, letterSpacing = (-0.02f).em) else style

/** A progress line drawn as a run of dots; dots up to [frac] of the width take the accent. */
@Composable
internal fun DotLine(frac: Float, accent: Color, thick: Dp, modifier: Modifier) {
    // The 3dp floor keeps the dots visible when thick is thinner than that.
    val h = maxOf(thick, 3.dp)
    Canvas(modifier.fillMaxWidth().height(h)) {
        val r = h.toPx() / 2
        // Each dot is h wide and dots are spaced 1.8h apart, which leaves a 0.8h gap; for example
        // width 100px and h 10px give step 18, count 5 and six dots centred at 5, 23, 41, 59, 77
        // and 95.
        val step = h.toPx() * 1.8f
        val count = (size.width / step).toInt().coerceAtLeast(1)
        // There are always count + 1 dots, so at least two, and the clamp keeps the last one
        // inside the right edge.
        repeat(count + 1) { i ->
            val cx = (i * step + r).coerceAtMost(size.width - r)
            // A dot takes the accent when its centre's share of the width is at most frac, so frac
            // 0 lights none and frac 1 lights all.
            drawCircle(if (cx / size.width <= frac) accent else Ink.line, r, Offset(cx, size.height / 2))
        }
    }
}

/** A list cover: cols×rows dots coloured from the accents of up to four album covers along a
 *  wave seeded by the name, with the name printed in dotted type. */
@Composable
internal fun DotListCover(songs: List<Song>, name: String) {
    val four = remember(songs) { songs.distinctBy { it.albumId }.take(4) }
    // A cover that is missing or has no accent is dropped, and the fallback keeps palette
    // non-empty so the mod below never divides by zero.
    val palette = (0 until 4).mapNotNull { i -> four.getOrNull(i)?.let { rememberCover(it, 120)?.accent } }
        .ifEmpty { listOf(Ink.ink) }
    val seed = name.hashCode()
    BoxWithConstraints(Modifier.fillMaxSize().background(Ink.black)) {
        val side = maxWidth
        // Dots swell and shrink in rings around an anchor on the top edge, fading towards the bottom.
        Canvas(Modifier.fillMaxSize()) {
            val cols = 14
            val rows = 9
            // The cell size comes from the width alone, so 9 rows fill the top 9/14 of a square
            // canvas.
            val cell = size.width / cols
            val rnd = Random(seed.toLong())
            // seed.mod(3) stays non-negative for negative hashes and picks an anchor at the left,
            // centre or right of the top edge.
            val bx = listOf(0f, cols / 2f, cols.toFloat())[seed.mod(3)]
            val by = 0f
            val freq = 2.2f + rnd.nextFloat() * 1.6f
            for (y in 0 until rows) for (x in 0 until cols) {
                val dx = x + 0.5f - bx
                val dy = y + 0.5f - by
                val radial = hypot(dx, dy) / cols
                // Because 6.283 is about 2π, the size pulses freq times for every cols of
                // distance, and the result stays in 0..1.
                val wave = (sin(radial * freq * 6.283f) + 1f) / 2f
                // edge falls from 1 on the top row to about 0.51 on row 8.
                val edge = 1f - (y.toFloat() / rows) * 0.55f
                val r = cell * 0.44f * (0.25f + 0.75f * wave) * edge
                // The colour changes every half ring of the wave and cycles through the palette.
                val color = palette[(radial * freq * 2).toInt().mod(palette.size)]
                drawCircle(color, r, Offset((x + 0.5f) * cell, (y + 0.5f) * cell))
            }
        }
        // The name, in dotted type at the bottom left.
        val size = with(LocalDensity.current) { (side * 0.16f).toSp() }
        BasicText(
            name.uppercase(),
            Modifier.align(Alignment.BottomStart).padding(10.dp),
            TextStyle(
                color = Ink.ink,
                fontSize = size,
                fontFamily = DotMatrix.doto,
                lineHeight = size * 1.05f,
            ),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
