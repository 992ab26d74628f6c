/*
 * Turns listening history into a nearness score and a reason for each artist. The companion's of
 * builds both maps in a fixed order: plays, brought lists, loved, kept, skips, related artists,
 * then refusals. Each step reads and overwrites the same near and why maps, so a later step can
 * override an earlier one. Every lookup goes through names, so one artist string can match several
 * keys, and the instance queries take the best match.
 */
package app.ink.music

import kotlin.math.*

/**
 * What you listen to, turned into a shape, with the reason for every line
 * of it.
 *
 * Each artist carries a number (0..1) of how near you are to them: built from
 * what you play and for how long, raised by what you loved or kept, drawn
 * nearer by artists related to your nearest ones, lifted by lists brought in
 * from elsewhere, and pushed down by skipping.
 * An artist you refused is a number BELOW ZERO.
 * [why] carries the reason each artist got its number.
 */
class Taste private constructor(
    private val near: Map<String, Double>,
    private val why: Map<String, Why>,
    /** 0.10..0.50, derived from recent finished plays versus skips of newly
     *  found artists. */
    val appetite: Double = 0.3,
) {
    // True when no artist has a score at all, not even a refused or zero one.
    val empty get() = near.isEmpty()

    // Takes the highest score among all the names the string splits into. For "Foo feat. Bar" it
    // checks "foofeatbar", "foo" and "bar", and returns 0.0 when none is known.
    fun of(artist: String): Double = names(artist).maxOfOrNull { near[it] ?: 0.0 } ?: 0.0

    /** The reason this artist is near — null when they are outside. */
    fun why(artist: String): Why? = names(artist).maxByOrNull { near[it] ?: 0.0 }?.let { why[it] }

    /** You chose NEVER for this artist — buried deeper than "not your taste". */
    fun refused(artist: String) = names(artist).any { why[it] == Why.NotForYou }

    // Only strictly positive scores are ranked, so refused artists (-1) and artists pushed down to
    // exactly 0 never appear.
    fun top(n: Int): List<String> =
        near.entries.filter { it.value > 0.0 }.sortedByDescending { it.value }.take(n).map { it.key }

    /**
     * The reason an artist got its nearness.
     */
    sealed class Why {
        data class Played(val times: Int) : Why()
        object Loved : Why()
        object Kept : Why()
        /** Brought in by a list from elsewhere; [from] names where it came from. */
        data class Brought(val from: String) : Why()
        /** Near because an artist you are near to leads to it. */
        data class Like(val of: String) : Why()
        /** You chose NEVER. Buried below "not your taste". */
        object NotForYou : Why()
    }

    /** One listen: the artist, when it started and how long it lasted. */
    data class Play(val artist: String, val at: Long, val ms: Long)

    // Holds the builder of and appetite, both pure functions of their arguments and now.
    companion object {
        /**
         * Integer milliseconds per day, used for the 60-day and 30-day windows and the 21-day
         * freshness window.
         */
        private const val DAY = 86_400_000L

        private val split = Regex(
            """\s*(?:,|&|/|\+|\bx\b|\band\b|\bwith\b|\bfeat\.?|\bft\.?|\bvs\.?)\s*""",
            RegexOption.IGNORE_CASE,
        )

        /**
         * The smallest faithful name for an artist — lowercased, minus a
         * leading "the", stripped to letters and digits. Empty when nothing
         * of that is left.
         */
        fun bare(name: String): String = name.lowercase()
            .trim().removePrefix("the ")
            .filter { it.isLetterOrDigit() }

        /**
         * The whole name always comes first, and builders that take(1) credit only it. Parts
         * shorter than two characters are dropped, and duplicates are removed after normalising.
         */
        fun names(artist: String): List<String> =
            (listOf(artist) + artist.split(split))
                .map { bare(it) }
                .filter { it.length >= 2 }
                .distinct()

        /**
         * @param now defaults to the wall clock
         * @param skips skips from the last 60 days push the artist down
         * @param loved artists you saved
         * @param kept artists you downloaded
         * @param related for artists, the artists they are close to
         * @param refused artists you chose NEVER — buried below anything
         * @param brought lists of artists from elsewhere, each dated and
         *   fading with age
         */
        fun of(
            plays: List<Play>,
            skips: List<Play> = emptyList(),
            loved: Collection<String> = emptyList(),
            kept: Collection<String> = emptyList(),
            related: Map<String, List<String>> = emptyMap(),
            refused: Collection<String> = emptyList(),
            now: Long = nowMs(),
            brought: List<Brought> = emptyList(),
        ): Taste {
            // Same length as DAY, but a Double so that ages come out as fractional days.
            val day = 86_400_000.0
            val weight = HashMap<String, Double>()
            val times = HashMap<String, Int>()
            for (p in plays) {
                val age = ((now - p.at).coerceAtLeast(0)) / day
                // A 180 s play today weighs 1.0. A 10-minute play is capped at 300 s, giving about
                // 1.67, and a play 90 days old counts about 0.37 of its weight.
                val w = min(p.ms, 300_000L) / 180_000.0 * exp(-age / 90.0) // fades by a factor of e every 90 days
                // Plays credit the whole name and up to two split parts, so featured artists gain
                // weight too.
                for (n in names(p.artist).take(3)) {
                    weight[n] = (weight[n] ?: 0.0) + w
                    times[n] = (times[n] ?: 0) + 1
                }
            }
            // saturating map: the texture lives between 0 and 1
            val near = HashMap<String, Double>()
            val why = HashMap<String, Why>()
            for ((n, w) in weight) {
                // One fresh full play gives 1-e^(-1/3), about 0.28. A weight of 9 gives about
                // 0.95, and the score never reaches 1.
                near[n] = 1 - exp(-w / 3.0)
                why[n] = Why.Played(times[n] ?: 0)
            }
            // brought artists, fading with the age of their list, capped at 0.9
            for (src in brought) {
                // Brought lists fade more slowly than plays: by a factor of e every 260 days.
                val fade = exp(-((now - src.at).coerceAtLeast(0) / day) / 260.0)
                for ((a, w) in src.artists) for (n in names(a).take(1)) {
                    val b = minOf(0.9, w.toDouble() * fade)
                    // A brought entry only ever raises a score, and it then replaces the reason.
                    if (b > (near[n] ?: 0.0)) { near[n] = b; why[n] = Why.Brought(src.from) }
                }
            }
            // loved artists get a boost
            for (a in loved) for (n in names(a).take(1)) {
                near[n] = minOf(1.0, (near[n] ?: 0.0) + 0.35)
                // A played artist at 0.28 rises to 0.63 and keeps Played. Loved wins only when
                // there was no reason yet or the result is still below 0.5.
                if (why[n] == null || (near[n] ?: 0.0) < 0.5) why[n] = Why.Loved
            }
            // kept artists are floored at 0.15
            for (a in kept) for (n in names(a).take(1)) {
                if ((near[n] ?: 0.0) < 0.15) {
                    near[n] = 0.15
                    // The floor applies even when there is a reason, but the reason is only set
                    // when none existed.
                    if (!why.containsKey(n)) why[n] = Why.Kept
                }
            }
            // recent skips push an artist down, by at most 0.4
            val off = HashMap<String, Double>()
            for (s in skips) {
                if (now - s.at >= 60 * DAY) continue       // skips older than 60 days are forgiven
                // Each recent skip takes off 0.06, so the seventh one reaches the 0.4 cap (0.36 +
                // 0.06 is capped).
                for (n in names(s.artist).take(1)) off[n] = minOf(0.4, (off[n] ?: 0.0) + 0.06)
            }
            for ((n, d) in off) {
                // containsKey is read before the assignment. An artist that already had a score
                // stays at least 0.02, so it is still ranked by top, while one that had none lands
                // at 0.
                near[n] = ((near[n] ?: 0.0) - d).coerceAtLeast(if (near.containsKey(n)) 0.02 else 0.0)
            }
            // only the 20 nearest artists vouch for their related artists
            val nearest = near.entries.sortedByDescending { it.value }.take(20)
            for ((n, v) in nearest) {
                val neighbours = related.entries.firstOrNull { bare(it.key) == n }?.value ?: continue
                for (r in neighbours) for (m in names(r).take(1)) {
                    // second hand, under first hand: 45% of the vouching artist's nearness
                    val given = 0.45 * v
                    if ((near[m] ?: 0.0) < given) {
                        near[m] = given
                        why[m] = Why.Like(related.keys.first { bare(it) == n })
                    }
                }
            }
            // a refusal overrides every path above
            for (a in refused) for (n in names(a).take(1)) {
                // Runs last, so nothing earlier can lift a refused artist above -1.
                near[n] = -1.0
                why[n] = Why.NotForYou
            }
            return Taste(near, why, appetite(plays, skips, now))
        }

        /**
         * How much taste is felt on the pages you open — 0.10..0.50.
         *
         * Over the last 30 days it counts finished plays (at least 150 s) and
         * skips of artists first played less than 21 days before, and ends up
         * at 0.3 + 0.2·tanh((through − 1.5·left) / 8).
         */
        fun appetite(plays: List<Play>, skips: List<Play>, now: Long = nowMs()): Double {
            val first = HashMap<String, Long>()
            // Records the earliest play time per whole normalised name.
            for (p in plays) names(p.artist).firstOrNull()?.let { n ->
                val w = first[n]; if (w == null || p.at < w) first[n] = p.at
            }
            // A play is fresh within 21 days of the artist's first play. An artist never played
            // counts as fresh, and a name that normalises to nothing never does.
            fun fresh(p: Play) = names(p.artist).firstOrNull()?.let { first[it]?.let { w -> p.at - w < 21 * DAY } != false } ?: false
            val month = now - 30 * DAY
            val through = plays.count { it.at >= month && it.ms >= 150_000L && fresh(it) }
            val left = skips.count { it.at >= month && fresh(it) }
            // With 12 finished plays and 2 skips: (12-3)/8 = 1.125, tanh is about 0.81, so the
            // result is about 0.46. With no activity it is exactly 0.3.
            return (0.3 + 0.2 * tanh((through - 1.5 * left) / 8.0)).coerceIn(0.1, 0.5)
        }
    }
}
