/*
 * Folds heard plays into three per-key maps: play count, latest play time, and minute-of-week of
 * each play. Keys are song ids, album ids prefixed "r:" and lowercased artist names prefixed "a:",
 * but only song ids get minute-of-week entries. The query methods score a key from these maps.
 */
package app.ink.music

import java.util.Calendar
import kotlin.math.abs
import kotlin.math.min

/**
 * A quiet index of how you listen, built from [History] — play counts,
 * recency, and album and artist plays folded in. Pure functions of the data;
 * no model, no network.
 */
class Listening(
    val plays: Map<String, Int> = emptyMap(),
    val last: Map<String, Long> = emptyMap(),
    /** minute-of-week (0..10079) of every play — when, not just how many */
    val when_: Map<String, IntArray> = emptyMap(),
) {
    /** Time of the last play. Null if never played. */
    fun lately(k: String) = last[k]?.toDouble()

    /** How often it was played. Null if never played. */
    fun most(k: String) = plays[k]?.toDouble()

    /**
     * The old favourite you've lost the thread of — played plenty, silent for
     * weeks. Null unless it was played 3+ times AND it's been more than 6 weeks;
     * value grows with how often you played it and how long it's been gone.
     */
    fun forgotten(k: String, now: Long): Double? {
        val n = plays[k] ?: return null
        val l = last[k] ?: return null
        // Example: 5 plays, last heard 73 days ago, gives 5 + 73/365 = 5.2. The 42-day cutoff
        // means a non-null score is always above n + 0.115.
        return if (n >= 3 && now - l > DAY * 42) n + (now - l) / (DAY * 365.0) else null
    }

    /**
     * How close this song's plays sit to the hour of NOW, with the hour distance
     * taken around the clock (11pm is one hour from midnight), weighted by
     * proximity and by day type (weekday↔weekday, weekend↔weekend).
     * Null when unheard or nothing is near.
     */
    fun hour(k: String, nowMinute: Int): Double? {
        val t = when_[k] ?: return null
        // Days 5 and 6 count as weekend.
        val nd = nowMinute / 1440; val nh = nowMinute % 1440 / 60; val nw = nd >= 5
        var s = 0.0
        for (w in t) {
            // Hours wrap around the clock: 23 against 0 gives hd = 23, so h = min(23, 1) = 1.
            val hd = abs(w % 1440 / 60 - nh); val h = min(hd, 24 - hd)
            val c = when (h) { 0 -> 1.0; 1 -> .6; 2 -> .25; else -> 0.0 }
            // A play on the other day type keeps 40% of its weight. For example, a play one hour
            // off on a weekend, scored at a weekday hour, adds .6 × .4 = .24.
            if (c > 0) s += c * if (w / 1440 >= 5 == nw) 1.0 else .4
        }
        return s.takeIf { it > 0 }
    }

    companion object {
        const val DAY = 86_400_000L

        /** Minute of the week, Monday 00:00 = 0 — local time, like when you listen. */
        fun minuteOfWeek(at: Long): Int {
            val c = Calendar.getInstance().apply { timeInMillis = at }
            // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. Adding 5 and taking mod 7 maps
            // Monday (2) to 0 and Sunday (1) to 6.
            val dow = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7   // Monday=0 … Sunday=6
            return dow * 1440 + c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
        }

        fun of(heard: List<History.Heard>): Listening {
            val plays = HashMap<String, Int>()
            val last = HashMap<String, Long>()
            val whenMinutes = HashMap<String, MutableList<Int>>()
            fun count(k: String, at: Long) {
                plays[k] = (plays[k] ?: 0) + 1
                // Keeps the largest timestamp, so plays may arrive in any order.
                if (at > (last[k] ?: 0L)) last[k] = at
            }
            for (h in heard) {
                val s = Library.song(h.id)
                count(h.id, h.at)
                whenMinutes.getOrPut(h.id) { ArrayList() } += minuteOfWeek(h.at)
                s?.albumId?.let { count("r:$it", h.at) }
                val artists = listOfNotNull(s?.albumArtist) +
                    (s?.artist ?: h.artist).split(", ")
                artists.filter { it.isNotBlank() }.distinct().forEach { name ->
                    count("a:" + name.lowercase(), h.at)
                }
            }
            return Listening(plays, last, whenMinutes.mapValues { it.value.toIntArray() })
        }
    }
}
