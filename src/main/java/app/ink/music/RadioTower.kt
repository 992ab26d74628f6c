/*
 * Renders an animated radio-tower scene into a row-major ARGB array indexed y * w + x. pixels
 * paints in layers, each overwriting the last: a black fill, dithered broadcast rings centred on
 * the tower head, a tapered black silhouette, the ink lattice, and optional bolts. Every stroke
 * goes through line and plot, which clip to the canvas, so the tower may sit partly off the edges.
 */
package app.ink.music

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.pow
import kotlin.ranges.coerceAtLeast

/**
 * A lattice radio tower above a dithered broadcast, rendered into an IntArray
 * of ARGB pixels.
 */
object RadioTower {

    /** Number of wavefront phases in the animation. */
    const val FRAMES = 8

    private val BAYER = intArrayOf(0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5)
    private const val BLACK = 0xFF000000.toInt()

    /**
     * [at] is the tower's horizontal position as a fraction of the width.
     * [frame] selects one of [FRAMES] wavefront phases.
     */
    fun pixels(
        w: Int,
        h: Int,
        at: Float,
        frame: Int,
        ink: Int,
        dot: Int,
        bolts: Boolean = false,
    ): IntArray {
        val out = IntArray(w * h) { 0xFF000000.toInt() }
        val cx = (w * at).toInt()
        val tipY = (h * 0.20f).toInt()
        val baseY = h - 3
        // Each frame moves the rings outward by crestW / 8; frame 8 gives phase 1, which cos makes
        // identical to frame 0.
        val phase = frame / FRAMES.toFloat()

        // The broadcast, drawn first so the mast sits on top of it. Radiation
        // issues from the head and is left out within h * 0.05 of it.
        val crestW = h * 0.16f
        for (y in 0 until h) {
            for (x in 0 until w) {
                val d = hypot((x - cx).toFloat(), (y - tipY).toFloat())
                if (d < h * 0.05f) continue
                // Rings peak where d / crestW - phase is a whole number; for h = 100, crestW is
                // 16, so frame 0 puts crests at d = 16, 32, 48, and pow narrows them into thin
                // bands.
                val band = (0.5f + 0.5f * cos(2 * Math.PI * (d / crestW - phase)).toFloat()).pow(2.2f)
                // Fade where it runs out of sky.
                val reach = (1f - d / (h * 1.25f)).coerceAtLeast(0f)
                // reach drops to zero at d = 1.25h, and the 1.15 gain lets crests near the head
                // pass even the highest dither threshold.
                val v = band * reach.pow(0.9f) * 1.15f
                // Ordered dither against the 4x4 Bayer matrix.
                if (v > (BAYER[(y and 3) * 4 + (x and 3)] + 0.5f) / 16f) out[y * w + x] = dot
            }
        }

        // The mast, painted black as a tapered polygon so the broadcast never
        // cuts through the lattice.
        val neckY = tipY + (h * 0.10f).toInt()
        fun halfAt(y: Int): Int {
            // f runs from 0 at neckY to 1 at baseY; for h = 100 the half-width grows from 1 to 15
            // across rows 30 to 97.
            val f = (y - neckY).toFloat() / (baseY - neckY)
            return 1 + (f * h * 0.14f).toInt()
        }
        for (y in (tipY - 2)..baseY) {
            // The silhouette is two pixels wider than the lattice on each side, leaving a black
            // margin around every stroke.
            val hw = if (y < neckY) 2 else halfAt(y) + 2
            for (x in (cx - hw)..(cx + hw)) {
                if (x in 0 until w && y in 0 until h) out[y * w + x] = BLACK
            }
        }

        // The lattice over it, as a 1-bit emitter would draw it.
        line(w, h, out, ink, cx, tipY + 2, cx, neckY)
        // Head eye.
        for (dy in -1..1) for (dx in -1..1)
            if (abs(dx) + abs(dy) < 2) plot(w, h, out, ink, cx + dx, tipY + dy)
        // Outer legs widen towards the base.
        line(w, h, out, ink, cx - 1, neckY, cx - halfAt(baseY), baseY)
        line(w, h, out, ink, cx + 1, neckY, cx + halfAt(baseY), baseY)
        // Cross-bracing, spacing out as it falls; at most 40 bays.
        var y = neckY
        var span = max(3, h / 30)
        var bays = 0
        while (y < baseY - 2 && bays < 40) {
            // ny is clamped to baseY so the last bay's diagonals end on the base line.
            val ny = (y + span).coerceAtMost(baseY)
            line(w, h, out, ink, cx - halfAt(y), y, cx + halfAt(y), y)
            line(w, h, out, ink, cx - halfAt(y), y, cx + halfAt(ny), ny)
            line(w, h, out, ink, cx + halfAt(y), y, cx - halfAt(ny), ny)
            y = ny
            // Growing 12 % alone would truncate 3 * 1.12 = 3.36 back to 3, so span is pushed up by
            // at least one per bay.
            span = (span * 1.12f).toInt().coerceAtLeast(span + 1)
            bays++
        }
        line(w, h, out, ink, cx - halfAt(baseY), baseY, cx + halfAt(baseY), baseY)
        line(w, h, out, ink, (cx - h * 0.32f).toInt(), baseY + 1, (cx + h * 0.32f).toInt(), baseY + 1)

        // Bolts from the head, as zigzag strokes towards the four diagonals.
        if (bolts) {
            val guyLen = (h * 0.34f).toInt()
            for ((sx, sy) in listOf(-1 to -1, 1 to -1, -1 to 1, 1 to 1)) {
                var gx = cx + sx * 5
                var gy = tipY + sy * 4
                var wob = 1
                // For h = 100, guyLen is 34, so t takes 0, 8, 16, 24 and 32, giving each bolt five
                // zigzag segments.
                for (t in 0 until guyLen step 8) {
                    // Five steps outward, then three across, alternating sides.
                    repeat(5) { gx += sx; gy += sy; plotWide(w, h, out, ink, gx, gy) }
                    // The step (sy * wob, -sx * wob) is perpendicular to the outward (sx, sy), and
                    // flipping wob sends each sideways run to the other side.
                    repeat(3) { gx += sy * wob; gy -= sx * wob; plotWide(w, h, out, ink, gx, gy) }
                    wob = -wob
                }
            }
        }
        return out
    }

    private fun plot(w: Int, h: Int, out: IntArray, ink: Int, x: Int, y: Int) {
        if (x in 0 until w && y in 0 until h) out[y * w + x] = ink
    }

    private fun line(w: Int, h: Int, out: IntArray, ink: Int, x0: Int, y0: Int, x1: Int, y1: Int) {
        var x = x0
        var y = y0
        val dx = abs(x1 - x0)
        // This is the all-octant Bresenham form: dy is kept negative so one err term decides both
        // steps, both endpoints are plotted, and off-canvas points are walked but dropped by plot.
        val dy = -abs(y1 - y0)
        val sx = if (x0 < x1) 1 else -1
        val sy = if (y0 < y1) 1 else -1
        var err = dx + dy
        while (true) {
            plot(w, h, out, ink, x, y)
            if (x == x1 && y == y1) break
            val e2 = 2 * err
            if (e2 >= dy) {
                err += dy
                x += sx
            }
            if (e2 <= dx) {
                err += dx
                y += sy
            }
        }
    }

    private fun plotWide(w: Int, h: Int, out: IntArray, ink: Int, px: Int, py: Int) {
        for (q in 0 until 2) plot(w, h, out, ink, px + q, py)
    }
}
