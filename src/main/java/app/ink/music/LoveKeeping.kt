/*
 * Decides which newly loved tracks to act on, ranks recent listening by how often and how recently
 * each id was heard, and turns a duration into an estimated byte size. The caller passes turn the
 * stored loved set and saves the returned seen set for the next call. The other functions hold no
 * state.
 */
package app.ink.music

import kotlin.math.sqrt
import kotlin.ranges.coerceAtLeast

/**
 * Bookkeeping for keeping loved tracks: which new loves to act on, which songs were played most,
 * and a rough estimate of the data that costs.
 */
object LoveKeeping {

    const val OFF = "off"
    const val WIFI = "on wifi"
    const val ALWAYS = "always"

    /** More new loves than this at once and nothing is offered. */
    const val BATCH = 10

    /**
     * keep = what to act on for this one moment (empty when disarmed or past a batch),
     * seen = the loved set to persist once this moment's decision is taken.
     */
    data class Turn(val keep: Set<String>, val seen: Set<String>)

    /** [seen] is the loved set as of arming; null means disarmed, so nothing is owed. */
    fun turn(loved: Set<String>, seen: Set<String>?): Turn {
        /**
         * When disarmed, nothing is owed and the whole current set becomes seen, so arming later
         * starts from it.
         */
        if (seen == null) return Turn(emptySet(), loved)
        val owed = loved - seen
        /**
         * For example, loved {a,b,c} with seen {a} gives keep {b,c}. With eleven new ids, keep is
         * empty but seen still absorbs them, so they are never offered later.
         */
        return Turn(if (owed.size > BATCH) emptySet() else owed, seen + loved)
    }

    /**
     * Ranks ids heard within the last [days] days: every hearing counts, weighted by one over the
     * square root of the hours since it, and the top [n] ids are returned.
     */
    fun mostPlayed(heard: List<Pair<String, Long>>, now: Long, n: Int = 50, days: Int = 90): List<String> {
        val since = now - days * 86_400_000L
        val score = HashMap<String, Double>()
        for ((id, at) in heard) {
            if (at < since) continue
            val h = ((now - at) / 3.6e6).coerceAtLeast(0.05) // anything under three minutes ago counts as three minutes
            // One hearing four hours ago adds 0.5, and one hearing an hour ago adds 1.0.
            score[id] = (score[id] ?: 0.0) + 1.0 / sqrt(h)
        }
        return score.entries.sortedByDescending { it.value }.take(n).map { it.key }
    }

    /** estimated size in bytes for [seconds] of music. */
    fun about(seconds: Long, small: Boolean, tube: Boolean): Long {
        // These are bytes per second chosen by the flags, and tube is checked before small alone.
        // For example, 60 seconds with neither flag gives 6_600_000 bytes.
        val perSec = when {
            tube && small -> 12_000L
            tube -> 20_000L
            small -> 40_000L
            else -> 110_000L
        }
        return seconds * perSec
    }

    /** the dialog's phrase: "about 240 mb" / "about 2.4 gb". */
    fun said(bytes: Long): String =
        if (bytes >= 1_000_000_000L) "about ${bytes / 100_000_000L / 10.0} gb"
        else "about ${maxOf(1L, bytes / 1_000_000L)} mb"
}
