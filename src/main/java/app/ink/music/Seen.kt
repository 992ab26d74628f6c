/*
 * Keeps a per-word exposure record in memory, read once from a JSON file at construction and
 * written back only by save. shown, tapped and hide change entries and set dirty, while the
 * getters and fresh only read them. fresh turns an entry into a ranking weight, so the reset rule
 * in shown directly raises a stale word's score.
 */
package app.ink.music

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persistent, word-keyed "has the user already seen this?" memory for the
 * discovery feed.
 *
 * Each entry tracks how many DISTINCT LOCAL DAYS the word has appeared
 * ([days]), the first/last moments it appeared, and whether the user has
 * tapped it ([tappedAt]) or hidden it outright.
 *
 * Scale is small, so this is a JSON object with per-entry arrays, held
 * in memory after one file read and saved on demand. Entries not seen for
 * 150 days are dropped on load unless they are hidden.
 *
 * Corrupt/missing data degrades to FRESH: unknown words score 1.0 in [fresh].
 */
class Seen(private val file: File) {

    /**
     * Times are millisecond timestamps compared against nowMs and DAY, and a tappedAt of 0 means
     * the word was never tapped.
     */
    private class Entry(
        var first: Long,
        var last: Long,
        var days: Int,
        var taps: Int,
        var tappedAt: Long,
        var hidden: Boolean,
    )

    private val all = HashMap<String, Entry>()

    @Volatile
    private var dirty = false

    // Serializes every read and write of [all] and [dirty].
    private val guard = Guard()

    init {
        runCatching {
            val o = JSONObject(file.readText())
            val old = nowMs() - 150 * DAY
            val it = o.keys()
            while (it.hasNext()) {
                val k = it.next()
                val a = o.getJSONArray(k)
                // Indices 4 and 5 are read with opt defaults, so a four-value array loads as never
                // tapped and not hidden. A missing index 0 to 3 throws and ends the load, keeping
                // the entries already read.
                val e = Entry(a.getLong(0), a.getLong(1), a.getInt(2),
                    a.getInt(3), a.optLong(4), a.optBoolean(5))
                // Example: a word last shown 200 days ago that is not hidden is dropped, but the
                // same entry with hidden true is kept.
                if (e.last > old || e.hidden) all[k] = e
            }
        }
    }

    /** The word was on screen: a NEW local day bumps the exposure count. */
    fun shown(key: String, now: Long = nowMs()) = guard.run {
        val e = all[key]
        // A first sighting counts as day one, so fresh still returns 1.0 for it.
        if (e == null) { all[key] = Entry(now, now, 1, 0, 0L, false); dirty = true; return@run }
        // After more than a week without being shown, a word that had reached
        // REST days starts its count over.
        if (now - e.last > 7 * DAY && e.days >= REST) e.days = 0
        if (day(e.last) != day(now)) { e.days++; dirty = true }
        e.last = now
    }

    /** The user tapped the word: counts the tap and records when. */
    fun tapped(key: String, now: Long = nowMs()) = guard.run {
        // Tapping a word never shown creates it as shown once, now.
        val e = all.getOrPut(key) { Entry(now, now, 1, 0, 0L, false) }
        e.taps++; e.tappedAt = now; dirty = true
    }

    fun hide(key: String) = guard.run {
        all.getOrPut(key) { Entry(nowMs(), nowMs(), 1, 0, 0L, false) }.hidden = true
        dirty = true
    }

    fun first(key: String): Long? = guard.run { all[key]?.first }
    fun taps(key: String): Int = guard.run { all[key]?.taps ?: 0 }
    fun days(key: String): Int = guard.run { all[key]?.days ?: 0 }
    fun tappedAt(key: String): Long = guard.run { all[key]?.tappedAt ?: 0L }

    /** The present-attention factor in 0..1: 1 = unknown or barely shown,
     * 0 = hidden outright, 0.8 once tapped. Untapped words fall with the
     * number of days shown; at five or more days the factor is 0.05 unless
     * the word has not been shown for more than a week. */
    fun fresh(key: String, now: Long = nowMs()): Double = guard.run {
        val e = all[key] ?: return@run 1.0
        if (e.hidden) return@run 0.0
        // Any tap takes precedence over the day count, so a word shown on ten days still scores
        // 0.8.
        if (e.taps > 0) return@run 0.8
        when (e.days) {
            0, 1 -> 1.0
            2 -> 0.85
            3 -> 0.55
            4 -> 0.35
            else -> if (now - e.last > 7 * DAY) 1.0 else 0.05
        }
    }

    fun save() = guard.run {
        // Calls to shown on an already counted day leave dirty false, so save writes nothing after
        // them.
        if (!dirty) return@run
        dirty = false
        val o = JSONObject()
        for ((k, e) in all) o.put(k, JSONArray().put(e.first).put(e.last)
            .put(e.days).put(e.taps).put(e.tappedAt).put(e.hidden))
        runCatching { file.parentFile?.mkdirs(); file.writeText(o.toString()) }
            .onFailure { dirty = true }
    }

    companion object {
        const val DAY = 86_400_000L
        /** Shown-day count at which a week's absence resets the count. */
        const val REST = 5

        /**
         * Reduces a timestamp to its local date number, so two sightings on the same date count as
         * one day.
         */
        private fun day(t: Long): Long = localDay(t).toEpochDays()
    }
}
