/*
 * Gives the brightness of dot i on a line of n dots, either a fixed faint pattern or an animated
 * one at time t, both repeatable for a given seed.
 */
package app.ink.music

object SignalLine {
    /** An infinity sign as a 7x5 dot pattern. */
    val INFINITY = listOf(
        ".#...#.",
        "#.#.#.#",
        "#..#..#",
        "#.#.#.#",
        ".#...#.",
    )

    /** Per-cell grain, stable across frames. */
    private fun grain(i: Int, seed: Int): Float {
        // The fractional part of a sine scaled large lies from 0 up to 1 and jumps unevenly
        // between neighbouring cells.
        val s = kotlin.math.sin(i * 12.9898 + seed * 0.0137) * 43758.5453
        return (s - kotlin.math.floor(s)).toFloat()
    }

    /** Static noise: faint dots, the same every frame. */
    fun still(i: Int, n: Int, seed: Int): Float {
        val x = i.toFloat() / n.coerceAtLeast(1)
        val g = 0.5f + 0.5f * kotlin.math.sin(x * Math.PI * 3 + seed % 7).toFloat()
        // With g and grain each between 0 and 1, the result stays between 0.1 and 0.26.
        return 0.1f + 0.1f * g + 0.06f * grain(i, seed)
    }

    /** Moving noise at time t: drifting clouds, a beat that strikes and decays along the line,
     *  and flicker; the result lies in 0.06..1. */
    fun moving(i: Int, n: Int, seed: Int, t: Float): Float {
        val x = i.toFloat() / n.coerceAtLeast(1)
        val s = (seed % 97) * 0.1f
        // cloud field: two drifting waves, one shaping the other
        val blob = 0.5f + 0.5f * kotlin.math.sin(((Math.PI * 2) * (x * 1.3 - t * 0.35) + s)).toFloat()
        val blob2 = kotlin.math.sin(((Math.PI * 2) * (x * 0.6 + t * 0.21) + s * 2)).toFloat()
        val breath = blob * (0.55f + 0.45f * blob2)                       // swelling/fading clouds
        // the beat: a sharp strike that decays, weaker further right down the line
        val pulse = t * 1.97f % 1f
        // Example: pulse 0.5 gives 0.125, and at the right end (x 1) only 30 % of that.
        val strike = ((1f - pulse) * (1f - pulse) * (1f - pulse)) * (1f - x * 0.7f)
        val dither = (0.5f + 0.5f * kotlin.math.sin(t * 9.1f + i * 2.39f + s).toFloat()) *
                (0.5f + 0.5f * kotlin.math.sin(t * 5.3f + i * 1.7f).toFloat())
        return (0.08f + breath * 0.5f + strike * 0.28f + dither * 0.22f *
                (0.4f + 0.6f * grain(i, seed))).coerceIn(0.06f, 1f)
    }
}
