/*
 * Keeps the listener's per-artist and per-crate leanings and a set of barred keys in mutable maps,
 * and reads them to choose the next song from a pool. The reaction methods update that state as
 * events happen; next then filters the pool, draws one source by weight and ranks only that
 * source's picks through score. Every lookup and update goes through key, so joint "A & B" labels
 * and folded spellings share one entry.
 */
package app.ink.music

import kotlin.random.Random

/**
 * Decides which song plays next.  A source is drawn first, weighted by
 * [shares]; then its songs are scored and the best one wins.  The listener's
 * reactions bend the scores of acts and crates, and a refusal bars an artist
 * or a crate for good.  All randomness comes from [random].
 */
class TunerMix(
    private val shares: Map<String, Double>,
    private val random: Random = Random.Default,
) {
    /** What the tuner may offer — the shape every feed's picks are mapped onto. */
    class Pick(
        val id: String,
        val artist: String,
        /** The source that brought the song ("yours", "hole", "decades"...). */
        val from: String,
        /** The song's crate. */
        val tag: String,
        /** Base score of the song within its source; higher is preferred. */
        val near: Double,
    )

    /** Per-artist lean, bent by the listener: keeping and downloading lifts an
     *  act, a top pick lifts a little harder, a pause bends it back down. */
    private val lean = HashMap<String, Double>()

    /** Per-crate lean, told by the same choices — what the next ones follow. */
    private val through = HashMap<String, Double>()

    /** Artists and crates the listener has refused — never offered again. */
    private val dropped = HashSet<String>()

    /** Artists a top pick has lifted (see [isLiked]). */
    private val likes = HashSet<String>()

    /**
     * Missing keys start at 0.0, so leanings add up across calls and can turn negative after
     * repeated pauses.
     */
    private fun up(m: HashMap<String, Double>, k: String, by: Double) {
        m[k] = (m[k] ?: 0.0) + by
    }

    /** The primary artist of a (possibly joint) "A & B" label, folded to its
     *  comparison key (see [Curation.folded]). */
    fun key(s: String): String = Curation.folded(s.substringBefore(" & ")).trim()

    /** A top pick: lift the act and remember it. */
    fun liked(artist: String) {
        // The artist key is lifted in both maps, by 0.2 in lean and 0.6 in through; score reads
        // through by key(tag), so the second lift counts only for picks whose crate folds to that
        // same key.
        up(lean, key(artist), 0.2)
        up(through, key(artist), 0.6)
        likes.add(key(artist))
    }

    /** True if a top pick has already spoken for this act (see [liked]). */
    fun isLiked(artist: String): Boolean = key(artist) in likes

    /** Downloaded: the listener keeps the act. Bend both the act and its crate up. */
    fun dug(artist: String, tag: String) {
        up(lean, key(artist), 0.15)
        up(through, key(artist), 0.35)
        up(through, key(tag), 0.1)
    }

    /** Paused: bend the band and the crate back down. */
    fun passed(artist: String, tag: String) {
        up(lean, key(artist), -0.25)
        up(through, key(tag), -0.08)
    }

    /** Kept: a small lift for the act and its crate. */
    fun kept(artist: String, tag: String) {
        up(lean, key(artist), 0.1)
        up(through, key(artist), 0.1)
        up(through, key(tag), 0.05)
    }

    /** Refused: bar this artist or crate from every later pick. */
    fun refused(artist: String) {
        // Artists and crates share this one set, so wanted bars any pick whose artist or tag folds
        // to this key.
        dropped.add(key(artist))
    }

    /** A pick survives only if neither its act nor its crate was refused. */
    fun wanted(p: Pick): Boolean = key(p.artist) !in dropped && key(p.tag) !in dropped

    /**
     * First the draw — a source is chosen with a chance weighted by [shares] —
     * then the best-scoring song of that source wins.  Acts among the last
     * eight entries of [recent] are kept out unless nothing else is left, and
     * acts played often in [recent] score lower.  A light [random] noise
     * decides between the evenly matched.
     */
    fun next(pool: List<Pick>, recent: List<String>): Pick? {
        // Only the last eight plays are excluded, but times counts every entry in recent.
        val away = recent.takeLast(8).map { key(it) }.toSet()
        val times = recent.groupingBy { key(it) }.eachCount()   // plays in this sitting
        // If every wanted pick is by a recent act, the recency rule is dropped instead of
        // returning null.
        val open = pool.filter { wanted(it) && key(it.artist) !in away }
            .ifEmpty { pool.filter { wanted(it) } }             // tiny feed: repeat over silence
        if (open.isEmpty()) return null
        val sources = open.map { it.from }.distinct()
        // Sources missing from shares weigh 1.0, and a share of 0 becomes 0.05.
        val weights = sources.map { (shares[it] ?: 1.0).coerceAtLeast(0.05) }    // a zeroed section still survives
        var r = random.nextDouble() * weights.sum()
        // With weights [1.0, 1.6], the sum is 2.6, and a draw of 0.5 gives r = 1.3. Subtracting
        // 1.0 leaves 0.3, then subtracting 1.6 leaves -1.3, so the second source wins. last()
        // covers rounding that leaves r just above zero.
        val from = sources.indices.firstOrNull { i -> r -= weights[i]; r <= 0 }?.let { sources[it] } ?: sources.last()
        // Acts already heard drift to the back.
        return open.filter { it.from == from }.maxByOrNull { score(times, it) }
    }

    private fun score(times: Map<String, Int>, p: Pick): Double {
        val base = p.near
        val act = base + (lean[key(p.artist)] ?: 0.0)
        val band = act + (through[key(p.tag)] ?: 0.0)
        // Every play beyond the first costs half a point.
        val repeat = 0.5 * ((times[key(p.artist)] ?: 0) - 1).coerceAtLeast(0)
        // For near 1.0, act lean 0.2, crate lean 0.1 and three plays, the score is 1.3 - 1.0 = 0.3
        // plus noise below 0.1. Picks closer than 0.1 apart can therefore swap order.
        return band - repeat + random.nextDouble() * 0.1
    }

    companion object {
        /** Default weight of each source's chance to be drawn. */
        val START = mapOf(
            "yours" to 1.0, "fans" to 1.0, "related" to 1.3, "editors" to 1.0,
            "deep" to 0.8, "decades" to 0.6, "far" to 0.7, "hole" to 1.6,
            "sessions" to 1.0,
        )
    }
}
