/*
 * Turns timed lyric lines into sung millisecond ranges with spans, then maps both songs' ranges
 * into fade time, the old song from outAt scaled by speed and the new one from inAt. overlap sums
 * raw duet time, while check samples a gain curve and returns a Check that prices the duet and
 * flags lines cut off or entries left unheard.
 */
package app.ink.music

// Measures how much two songs' vocals collide during a crossfade, so the
// overlap can be weighed against other considerations.
//
// The unit is milliseconds of duet: how much of the handover has two people
// singing over the top of each other at once.
object Vocals {

    // A timed lyric line. Where lastWord is known it tells when the singing
    // stops; otherwise a word-count allowance has to guess.
    data class Sung(val at: Long, val words: String, val lastWord: Long? = null)

    // The millisecond spans over which each line is sung.
    fun spans(lines: List<Sung>): List<LongRange> {
        /**
         * Negative times are dropped, and sorting lets each line look at the following line's
         * start.
         */
        val sorted = lines.filter { it.at >= 0 }.sortedBy { it.at }
        return sorted.mapIndexedNotNull { i, l ->
            val words = l.words.trim()
            // Blank lines, or lines made only of note symbols and dots or dashes, yield no span.
            if (words.isEmpty() || words.all { it in "♪♫ .…-" }) return@mapIndexedNotNull null
            val next = sorted.getOrNull(i + 1)?.at ?: Long.MAX_VALUE
            // With lastWord at 12000 and at 10000, the line lasts 2600 ms; otherwise 3 words give
            // 990, raised to 2000, and 25 words give 8250, lowered to 7000.
            val sung = l.lastWord?.minus(l.at)?.plus(600)
                ?: ((words.split(' ').size * 330L).coerceIn(2000, 7000))
            // Stops 100 ms before the next line starts; for the last line, next is Long.MAX_VALUE,
            // so only the sung length applies.
            val end = minOf(l.at + sung, next - 100)
            if (end > l.at) l.at..end else null
        }
    }

    // Milliseconds within the fade where a line of the old song (played at
    // speed from outAt) overlaps a line of the new song (played from inAt).
    fun overlap(old: List<LongRange>, outAt: Double, speed: Double, new: List<LongRange>, inAt: Double, fade: Long): Long =
        old.map { named(fade, it, outAt, speed) }.filter { it.second > it.first }.let { o ->
            new.map { named(fade, it, inAt, 1.0) }.filter { it.second > it.first }.let { n ->
                o.sumOf { a -> n.sumOf { b -> (minOf(a.second, b.second) - maxOf(a.first, b.first)).coerceAtLeast(0.0) } }.toLong()
            }
        }

    fun check(old: List<LongRange>, outAt: Double, speed: Double, new: List<LongRange>, inAt: Double,
              fade: Long, gains: (Double) -> Pair<Double, Double>): Check {
        // Samples the fade at 128 midpoints, so a 4000 ms fade gives a dt of 31.25 ms.
        val n = 128; val dt = fade.toDouble() / n
        var clash = 0.0; var cuts = false; var hides = false; var oldWas = 1.0
        for (i in 0 until n) {
            val t = (i + 0.5) * dt
            // The pair is read as (new gain, old gain) at that fraction of the fade.
            val (gn, go) = gains((i + 0.5) / n)
            val so = sings(old, outAt + t * speed); val sn = sings(new, inAt + t)
            if (so && sn && gn >= 0.35 && go >= 0.35) clash += dt      // both held: a real duet
            // Fires when the old gain falls from 0.5 or above to below 0.5 between samples during
            // old singing; oldWas starts at 1.0, so a first sample already below 0.5 also counts.
            if (so && oldWas >= 0.5 && go < 0.5) cuts = true           // old song's line faded out mid-sing
            oldWas = go
        }
        // A new line starting inside the fade while its gain is under 0.5 marks a hidden entry.
        for (r in new) if (r.first - inAt in 0.0..fade.toDouble() &&
            gains((r.first - inAt) / fade).let { it.first < 0.5 }) hides = true   // next song's line, unheard
        return Check(clash.toLong(), cuts, hides)
    }

    // What the handover costs: double singing, cut-off lines, hidden entries.
    data class Check(val clash: Long, val cutsLine: Boolean, val hidesEntry: Boolean) {
        /**
         * A clash of 500 ms with a cut line costs 2 + 6 = 8.
         */
        val cost: Double get() = clash / 1000.0 * 4 + (if (cutsLine) 6 else 0) + (if (hidesEntry) 4 else 0)
        val clean: Boolean get() = clash <= MOST && !cutsLine && !hidesEntry
    }

    // Most milliseconds of clash a handover may have and still count as clean.
    const val MOST: Long = 350

    // A span's part within the fade, in fade time, as (start, end).
    private fun named(fade: Long, r: LongRange, from: Double, rate: Double): Pair<Double, Double> =
        ((r.first - from) / rate).coerceAtLeast(0.0) to ((r.last - from) / rate).coerceAtMost(fade.toDouble())

    /**
     * Both ends of a span count as sung.
     */
    private fun sings(spans: List<LongRange>, t: Double): Boolean =
        spans.any { t >= it.first && t <= it.last }
}
