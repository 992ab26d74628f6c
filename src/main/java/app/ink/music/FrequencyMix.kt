/*
 * FrequencyMix turns one dial position (0..1) into a step label, a log-scale frequency readout and
 * target shares for the yours, near, far and mood lanes. pick then fills a list one song at a
 * time: it takes the lane furthest behind its share and, within that lane, the best-scoring
 * candidate. Scores draw on taste, the current Sitting, the optional FrequencyMemory and per-key
 * bonuses. how converts play time into evidence for Went and Learned, agreed merges duplicate
 * finds before picking, and yours ranks the listener's own library separately.
 */
package app.ink.music

import kotlin.random.Random

/**
 * Picks music near what's playing, grouped into lanes by how far each song sits
 * from what you already know.
 */
object FrequencyMix {

    /**
     * Lane names are the keys of the shares and given maps and the values of Found.lane.
     */
    const val YOURS = "yours"; const val NEAR = "near"
    const val FAR = "far"; const val MOOD = "mood"
    val LANES = listOf(YOURS, NEAR, FAR, MOOD)
    /**
     * In pick, a long shot is due when total % 8 == 7, which is the 8th, 16th and so on song,
     * counting songs already given.
     */
    const val LONG_SHOT = 8

    // nine steps from all yours to all new, each a name and what it means
    private val steps = listOf(
        "all yours" to "only the songs you know",
        "mostly yours" to "the songs you know, and a few next to them",
        "yours, opening up" to "your songs, with their neighbors coming in",
        "yours first" to "your songs first, new ones mixed in",
        "both" to "half yours, half new to you",
        "leaning new" to "more new than yours, still close to home",
        "new, some yours" to "mostly new to you, some of yours to keep it close",
        "mostly new" to "new artists, near what you love",
        "all new" to "almost all new: artists you haven't heard yet",
    )
    /**
     * The index is floor(t * 9), capped at 8: t=0.5 gives 4.5, so index 4 is "both", and t=1.0
     * gives 9, capped to 8, "all new".
     */
    fun said(t: Double) = steps[(t.coerceIn(0.0, 1.0) * steps.size).toInt().coerceAtMost(steps.size - 1)].first
    /**
     * Uses the same index as said, so the label and its meaning always match.
     */
    fun meaning(t: Double) = steps[(t.coerceIn(0.0, 1.0) * steps.size).toInt().coerceAtMost(steps.size - 1)].second

    /**
     * Exponential map from 20 at t=0 to 20*1000 = 20000 at t=1; t=0.5 gives 20*sqrt(1000) ≈ 632.
     */
    fun hzOf(t: Double) = 20 * kotlin.math.exp(t.coerceIn(0.0, 1.0) * kotlin.math.ln(1000.0))

    /** (number, unit) — "620" "Hz" / "4.9" "kHz" */
    fun hz(t: Double): Pair<String, String> {
        val v = hzOf(t)
        return when {
            v < 1000 -> kotlin.math.round(v).toInt().toString() to "Hz"
            // One decimal place in kHz: 4937 becomes round(49.37)=49, shown as "4.9"; from 10000
            // up it shows whole kHz, at most 20.
            v < 10000 -> (kotlin.math.round(v / 100) / 10.0).toString() to "kHz"
            else -> (kotlin.math.round(v / 1000).toInt()).toString() to "kHz"
        }
    }

    /** Merges finds of the same song into the best-ranked one; ears counts the distinct sources that found it, plus one when the artist was named. */
    fun agreed(found: List<Found>, named: Set<String> = emptySet()): List<Found> =
        found.groupBy { it.key }.map { (_, same) ->
            val best = same.maxBy { it.rank }
            // named is compared with bare artist names, so its entries need that form to count.
            val ears = same.map { it.source }.distinct().size + if (who(best.artist) in named) 1 else 0
            best.copy(ears = ears.coerceAtLeast(1))
        }

    data class Dials(val tuned: Double = 0.5, val mood: String = "")

    /** Share of each lane for the dial position; appetite moves weight from yours to far, and a mood takes a third. */
    fun shares(d: Dials, appetite: Double = 0.3): Map<String, Double> {
        /**
         * An appetite of 0.3 is neutral; 0.7 gives lean 0.2, taken from yours and added to far.
         */
        val lean = (appetite - 0.3) * 0.50
        // dial 0, .5 and 1 land on these yours/near/far splits; between them it is linear
        val t = d.tuned.coerceIn(0.0, 1.0)
        val ends = listOf(doubleArrayOf(.70, .25, .05), doubleArrayOf(.35, .35, .30), doubleArrayOf(.00, .20, .80))
        /**
         * Linear between the two nearest ends; t=0.75 gives k=0.5, so yours .175, near .275, far
         * .55.
         */
        val (a, b, k) = if (t <= .5) Triple(ends[0], ends[1], t * 2) else Triple(ends[1], ends[2], (t - .5) * 2)
        fun at(i: Int) = a[i] + (b[i] - a[i]) * k
        /**
         * Yours keeps a floor of .02 except at t >= .9, where it may reach zero; far keeps .02.
         * The result is not renormalised after clamping, and pick only uses the ratios.
         */
        val base = mapOf(YOURS to (at(0) - lean).coerceAtLeast(if (t >= .9) .0 else .02),
            NEAR to at(1), FAR to (at(2) + lean).coerceAtLeast(.02))
        /**
         * Each base lane is scaled by 2/3 and mood takes 1/3, so the total is unchanged when the
         * base sums to 1.
         */
        return if (d.mood.isEmpty()) base else base.mapValues { it.value * 2 / 3 } + (MOOD to 1.0 / 3.0)
    }

    /** how far through is how much belief (0..1) — null when it isn't a real listen */
    fun how(ms: Long, length: Long): Pair<How, Double>? {
        // With no length, 90s or more of play counts as 0.9, so it is a full THROUGH; anything
        // shorter falls through to LEFT or null.
        val frac = if (length > 0) ms.toDouble() / length else if (ms >= 90_000) 0.9 else 0.0
        return when {
            frac >= 0.9 -> How.THROUGH to 1.0
            frac >= 0.5 -> How.THROUGH to 0.5
            // An early skip is the strongest rejection; Sitting counts a LEFT of strength >= 0.7
            // toward putting the artist out.
            ms in 1..9_999 -> How.LEFT to 1.0
            ms in 10_000..29_999 -> How.LEFT to 0.7
            // Only with a known length does a 30s+ stop below half count, and then only weakly.
            ms >= 30_000 && length > 0 -> How.LEFT to 0.3
            else -> null   // nothing played, or an unknown length — no evidence either way
        }
    }

    fun pick(
        found: List<Found>,
        dials: Dials,
        taste: (String) -> Double,
        sitting: Sitting,
        learned: Learned,
        recent: List<String>,
        n: Int,
        appetite: Double = 0.3,
        random: Random = Random.Default,
        /** songs already given per lane */
        given0: Map<String, Int> = emptyMap(),
        memory: FrequencyMemory? = null,
        now: Long = nowMs(),
        near: Map<String, Double> = emptyMap(),   // extra score per song key
    ): List<Found> {
        // lane shares, scaled by what was learned per lane
        val shares = shares(dials, appetite).mapValues { (l, s) -> s * learned.times(l) }.filterValues { it > 0 }
        // Drops artists with negative taste, artists out this sitting and artists the memory has
        // away; for duplicate keys, the first one wins.
        val open = found.filter { taste(it.artist) >= 0 && !sitting.out(it.artist) && (memory == null || !memory.away(it.artist, now)) }.distinctBy { it.key }.toMutableList()
        // Bare names of the last 12 recent songs; every pick is added and the oldest dropped, so
        // no artist repeats within a 12-song window.
        val away = recent.takeLast(12).map { who(it) }.toMutableList()
        // Seeded from given0, so a follow-up batch keeps the lane balance of earlier ones.
        val given = HashMap(given0.mapValues { it.value.toDouble() })
        // total includes given0 so the long-shot cadence carries across calls.
        val out = ArrayList<Found>(n); var total = given0.values.sum()
        fun score(f: Found): Double {
            val lj = (memory?.worth(f.source) ?: 1.0)   // how well songs from this source have worked
            // Rank is weighted by source worth, agreement adds up to 0.6, and taste weighs 0.10 in
            // far against 0.40 elsewhere; memory lean, the near bonus, sitting movement and up to
            // 0.15 of jitter are added on top.
            return f.rank * 0.5 * lj + (f.ears - 1).coerceAtMost(3) * 0.20 + taste(f.artist).coerceAtLeast(0.0) * (if (f.lane == FAR) 0.10 else 0.40) +
                (memory?.lean(f.artist) ?: 0.0) + (near[f.key] ?: 0.0) + sitting.moved(f) + random.nextDouble() * 0.15
        }
        // Only lanes with an eligible, not-away candidate compete. The smallest given/share wins,
        // ties go to the bigger share, and the loop ends when none is left.
        while (out.size < n) {
            // the lane furthest behind its share gives the next one
            val lane = shares.keys.filter { l -> open.any { it.lane == l && who(it.artist) !in away } }
                .minWithOrNull(compareBy<String> { (given[it] ?: 0.0) / shares[it]!! }.thenByDescending { shares[it]!! }) ?: break
            // every eighth song, a far one from outside the top three
            val longShot = total % LONG_SHOT == LONG_SHOT - 1 && (shares[FAR] ?: 0.0) >= 0.1
            // Needs at least four eligible far songs; with fewer, wild is null and the normal lane
            // pick is used, and a wild song counts toward far's given.
            val wild = if (longShot) open.filter { it.lane == FAR && who(it.artist) !in away }
                .map { it to score(it) }.sortedByDescending { it.second }.map { it.first }
                .drop(3).let { if (it.isNotEmpty()) it.random(random) else null } else null
            val best = wild ?: open.filter { it.lane == lane && who(it.artist) !in away }.maxByOrNull(::score) ?: break
            total++
            out += best; open -= best; given[best.lane] = (given[best.lane] ?: 0.0) + 1
            // Keeps the away window at 12 artists.
            away += who(best.artist); if (away.size > 12) away.removeAt(0)
        }
        return out
    }

    /** Your own songs to play: heard more and more recently, loved, and liked artists rank higher; anything heard in the last two days is left out. */
    fun yours(
        heard: List<Triple<String, String, Long>>,
        loved: Set<String>,
        taste: (String) -> Double,
        now: Long = nowMs(),
        random: Random = Random(now / 86_400_000),   // a different order tomorrow, the same order within the day
    ): List<Pair<String, Double>> {
        // Per song key: the latest play time, a decayed play count, and the artist from its last
        // row.
        val last = HashMap<String, Long>(); val times = HashMap<String, Double>(); val by = HashMap<String, String>()
        for ((k, a, at) in heard) {
            last[k] = maxOf(last[k] ?: 0L, at); by[k] = a
            // Each play decays over 180 days: a play 180 days old adds e^-1 ≈ 0.37.
            times[k] = (times[k] ?: 0.0) + kotlin.math.exp(-(now - at).coerceAtLeast(0) / 86_400_000.0 / 180.0)
        }
        // A loved song that was never heard has no last time and so always passes the two-day
        // filter.
        for (k in loved) times[k] = (times[k] ?: 0.0) + 3.0   // a loved song counts as three plays
        return times.filterKeys { now - (last[it] ?: 0L) > 2 * 86_400_000L }   // skip what was heard in the last two days
            .map { (k, t) -> k to ((1 - kotlin.math.exp(-t / 3.0)) * 0.6 + taste(by[k] ?: "").coerceAtLeast(0.0) * 0.4 + random.nextDouble() * 0.2) }
            .sortedByDescending { it.second }
    }

    /** The bare artist name: the part before any "," or " & ". */
    fun who(artist: String): String = Taste.bare(artist.substringBefore(",").substringBefore(" & "))

    /** What you did when a song played. */
    enum class How { THROUGH, LEFT, LOVED, KEPT }

    /**
     * through is the artist this find came through, and ears is how many sources agreed on it.
     */
    data class Found(
        val key: String, val artist: String, val lane: String, val rank: Double,
        val through: String = "", val source: String = "", val ears: Int = 1,
    )

    /** One song of this sitting and what you did with it. */
    data class Went(
        val artist: String, val lane: String, val through: String, val how: How, val at: Long,
        val strength: Double = 1.0,   // how much this counts
    )

    /** Per lane counts of songs finished and songs left. */
    class Learned(val good: Map<String, Int> = emptyMap(), val bad: Map<String, Int> = emptyMap()) {
        /** the multiplier this lane earns: smoothed by two, clamped to 0.5..2 */
        fun times(lane: String): Double {
            // Smoothing by two: good 4, bad 0 gives 6/2=3, clamped to 2; good 0, bad 6 gives 2/8,
            // clamped to 0.5.
            val n = (good[lane] ?: 0) + 2.0; val d = (bad[lane] ?: 0) + 2.0
            return (n / d).coerceIn(0.5, 2.0)
        }
        /**
         * Immutable: returns a new Learned with one lane's count raised.
         */
        fun with(lane: String, through: Boolean): Learned =
            if (through) Learned(good + (lane to (good[lane] ?: 0) + 1), bad)
            else Learned(good, bad + (lane to (bad[lane] ?: 0) + 1))
    }

    /** What happened this sitting: finished, loved and kept songs pull their artist and the artist they came through closer;
     *  leaving pushes back, and an artist left twice is out. */
    class Sitting(private val went: List<Went>) {
        /**
         * left only counts strong leaves (strength >= 0.7), so two early skips put an artist out.
         */
        fun out(artist: String): Boolean = (left[who(artist)] ?: 0) >= 2
        /** how far this sitting has already moved this one, by its artist and by the artist it came through */
        fun moved(f: Found): Double = (lean[who(f.artist)] ?: 0.0) + (via[who(f.through)] ?: 0.0) + (via[who(f.artist)] ?: 0.0) * 0.5
        /**
         * Seeds skip left songs and put loved songs first, then the most recent, with one per bare
         * artist.
         */
        fun seeds(n: Int): List<String> = went.filter { it.how != How.LEFT }
            .sortedWith(compareByDescending<Went> { it.how == How.LOVED }.thenByDescending { it.at })
            .map { it.artist }.distinctBy { who(it) }.take(n)
        val size get() = went.size
        /**
         * All three maps are keyed by bare artist name and are filled once, in init.
         */
        private val lean = HashMap<String, Double>(); private val via = HashMap<String, Double>(); private val left = HashMap<String, Int>()
        init {
            fun up(m: HashMap<String, Double>, k: String, by: Double) { m[k] = (m[k] ?: 0.0) + by }
            for (w in went) {
                val a = who(w.artist); val t = who(w.through); val k = w.strength
                when (w.how) {
                    // A finished song lifts its artist, and half as much credit goes to the artist
                    // it came through.
                    How.THROUGH -> { up(lean, a, 0.25 * k); up(via, a, 0.20 * k); if (t.isNotEmpty()) up(via, t, 0.10 * k) }
                    How.LOVED -> { up(lean, a, 0.50 * k); up(via, a, 0.60 * k); if (t.isNotEmpty()) up(via, t, 0.20 * k) }
                    How.KEPT -> { up(lean, a, 0.40 * k); up(via, a, 0.45 * k); if (t.isNotEmpty()) up(via, t, 0.15 * k) }
                    // Leaving lowers the artist's lean and the through artist's via, but leaves
                    // the artist's own via untouched.
                    How.LEFT -> { up(lean, a, -0.40 * k); if (k >= 0.7) left[a] = (left[a] ?: 0) + 1; if (t.isNotEmpty()) up(via, t, -0.15 * k) }
                }
            }
        }
    }

}
