/*
 * Keeps a listening memory of per-artist play outcomes and first discovery, per-source good and
 * left tallies, and listening sittings, and turns it into scores: a lean nudge, a source
 * multiplier, a fame target, an away flag and the list of discovered artists that stuck. Artist
 * keys always go through FrequencyMix.who, so every lookup must normalize the same way, while the
 * shown name is the text before the first ", ". State round-trips through json() and of(). Because
 * stuck consults inSitting, the sittings recorded before it is called decide which plays count.
 */
package app.ink.music

import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-artist and per-source listening memory, plus recent listening sittings, kept as JSON.
 */
class FrequencyMemory private constructor(
    private val artists: HashMap<String, Mark>,
    private val sources: HashMap<String, IntArray>,
    private val sittings: ArrayList<LongArray>,
) {
    /**
     * Per-artist record; brought doubles as a flag, where 0 means the artist was never stamped as
     * brought.
     */
    class Mark(
        var through: Int = 0,
        var left: Int = 0,
        var loved: Int = 0,
        var brought: Long = 0L,
        var leftAt: Long = 0L,
        var source: String = "",
        var name: String = "",
        var listeners: Long = 0L,
    )

    /** Counts how a play of this artist went. Finishes and skips only count when strong enough;
     * a non-empty source gets a good or a left tally too. */
    fun went(artist: String, source: String, how: FrequencyMix.How, at: Long, strength: Double = 1.0) {
        val m = artists.getOrPut(FrequencyMix.who(artist)) { Mark() }
        /**
         * The name is set only once, so "A, B" stores "A" and later spellings never replace it.
         */
        if (m.name.isEmpty()) m.name = artist.substringBefore(", ").trim()
        /**
         * A LEFT at strength 0.6 is dropped entirely, including its source tally, while LOVED and
         * KEPT always count.
         */
        val counts = when (how) {
            FrequencyMix.How.THROUGH -> strength >= 0.9
            FrequencyMix.How.LEFT -> strength >= 0.7
            else -> true
        }
        if (!counts) return
        when (how) {
            FrequencyMix.How.THROUGH -> m.through++
            FrequencyMix.How.LEFT -> {
                m.left++
                m.leftAt = at
            }
            FrequencyMix.How.LOVED, FrequencyMix.How.KEPT -> m.loved++
        }
        if (source.isNotEmpty()) {
            val s = sources.getOrPut(source) { IntArray(2) }
            // Index 0 holds good outcomes and index 1 holds leaves, so every non-LEFT outcome
            // counts as good.
            if (how == FrequencyMix.How.LEFT) s[1]++ else s[0]++
        }
    }

    /** A new name met, and where it came from. Stamped once — a second meeting says nothing
     * about how it was found. */
    fun brought(artist: String, source: String, at: Long, listeners: Long = 0L) {
        val m = artists.getOrPut(FrequencyMix.who(artist)) { Mark() }
        if (m.name.isEmpty()) m.name = artist.substringBefore(", ").trim()
        // Because 0 marks "unset", a call stamped at time 0 leaves the record open to a later
        // overwrite.
        if (m.brought == 0L) {
            m.brought = at
            m.source = source
            m.listeners = listeners
        }
    }

    /** Target fame in log10 listeners: the default 4.7, pulled toward the average of the given
     * artists' known listener counts once there are at least three of them. */
    fun aim(stuck: Collection<String>): Double {
        val usual = 4.7
        val logs = stuck
            .mapNotNull { artists[FrequencyMix.who(it)]?.listeners?.takeIf { n -> n > 0 } }
            .map { kotlin.math.log10(it.toDouble()) }
        if (logs.size < 3) return usual
        // Weight grows with the number of samples, capped at 0.8.
        val trust = (logs.size / 10.0).coerceAtMost(0.8)
        return usual * (1 - trust) + logs.average() * trust
    }

    /** True when the artist was left at least twice, never finished or loved, and last left
     * within the past 30 days. */
    fun away(artist: String, now: Long): Boolean {
        val m = artists[FrequencyMix.who(artist)] ?: return false
        // The window is 30 days in milliseconds, and leftAt holds only the most recent counted
        // leave.
        return m.left >= 2 && m.through == 0 && m.loved == 0 && now - m.leftAt < 30L * 86_400_000L
    }

    /** A soft nudge for the artist: finishes and (double-weighted) loves against 1.5-weighted
     * leaves, on a log scale, clamped to ±0.4. */
    fun lean(artist: String): Double {
        val m = artists[FrequencyMix.who(artist)] ?: return 0.0
        // The +1 terms keep an unheard artist at s=1, which gives 0. Two finishes and one love
        // give s=5 and 0.32, while three leaves alone give 1/5.5 and about -0.34.
        val s = (m.through + 2.0 * m.loved + 1) / (m.left * 1.5 + 1)
        return (kotlin.math.ln(s) * 0.2).coerceIn(-0.4, 0.4)
    }

    /** Source multiplier from its good and left counts, smoothed by 3 and clamped to 0.6..1.6. */
    fun worth(source: String): Double {
        val s = sources[source] ?: return 1.0
        // Nine good and one left give 12/4 = 3, which is clamped to 1.6; an unknown source stays
        // neutral at 1.0.
        return ((s[0] + 3.0) / (s[1] + 3.0)).coerceIn(0.6, 1.6)
    }

    /** Extends the last sitting when it has the same start, otherwise opens a new one; keeps at
     * most 400. */
    fun sitting(start: Long, now: Long) {
        val last = sittings.lastOrNull()
        // Only the newest sitting is compared, so an older sitting with the same start gets a new
        // entry instead.
        if (last != null && last[0] == start) last[1] = now
        else sittings.add(longArrayOf(start, now))
        // The oldest sittings are dropped first, so inSitting forgets early history.
        while (sittings.size > 400) sittings.removeAt(0)
    }

    /** A time counts as inside a sitting up to 15 minutes after its end. */
    fun inSitting(at: Long) = sittings.any { at >= it[0] && at <= it[1] + 900_000L }

    /** Brought artists that stuck: loved after they were brought, or heard for at least a minute
     * outside a sitting on two or more occasions since. Newest brought first. */
    fun stuck(heard: List<Triple<String, Long, Long>>, lovedAt: Map<String, Long>): List<String> {
        val away = HashMap<String, Int>()
        for ((a, at, ms) in heard) {
            // Plays shorter than a minute are skipped, as are plays inside a sitting or within 15
            // minutes after one.
            if (ms < 60_000L || inSitting(at)) continue
            val w = FrequencyMix.who(a)
            val m = artists[w] ?: continue
            // Only plays strictly after the brought time count; the range starting at 1 excludes
            // never-brought artists.
            if (m.brought in 1..<at) away[w] = (away[w] ?: 0) + 1
        }
        // Keys are normalized like the artist map; when two keys collapse to one, the later
        // entry's time is kept.
        val loved = lovedAt.mapKeys { FrequencyMix.who(it.key) }
        return artists.filter { (w, m) ->
            m.brought > 0 && ((loved[w] ?: 0L) > m.brought || (away[w] ?: 0) >= 2)
        }.entries.sortedByDescending { it.value.brought }.map { it.value.name.ifEmpty { it.key } }
    }

    val broughtCount: Int get() = artists.values.count { it.brought > 0 }

    fun json(): String {
        val a = JSONObject()
        // Each artist is a positional eight-element array read back in the same order by of(), so
        // any new field must be added at the end.
        for ((w, m) in artists) a.put(w, JSONArray().put(m.through).put(m.left).put(m.loved).put(m.brought).put(m.leftAt).put(m.source).put(m.name).put(m.listeners))
        val s = JSONObject()
        for ((k, v) in sources) s.put(k, JSONArray().put(v[0]).put(v[1]))
        val t = JSONArray().apply { for (it in sittings) put(JSONArray().put(it[0]).put(it[1])) }
        return JSONObject().put("artists", a).put("sources", s).put("sittings", t).toString()
    }

    companion object {
        fun empty() = FrequencyMemory(HashMap(), HashMap(), ArrayList())

        fun of(text: String?): FrequencyMemory {
            if (text == null) return empty()
            // Any parse failure yields an empty memory, so corrupt text discards all stored state.
            return runCatching {
                val o = JSONObject(text)
                val artists = HashMap<String, Mark>()
                o.optJSONObject("artists")?.let { a ->
                    val it = a.keys()
                    while (it.hasNext()) {
                        val w = it.next()
                        val r = a.optJSONArray(w) ?: continue
                        // Missing elements fall back to 0 or an empty string through the opt
                        // getters.
                        artists[w] = Mark(r.optInt(0), r.optInt(1), r.optInt(2), r.optLong(3), r.optLong(4), r.optString(5), r.optString(6), r.optLong(7))
                    }
                }
                val sources = HashMap<String, IntArray>()
                // Entries that are not arrays are skipped silently.
                o.optJSONObject("sources")?.let { s -> s.keys().forEach { k -> s.optJSONArray(k)?.let { sources[k] = intArrayOf(it.optInt(0), it.optInt(1)) } } }
                val sittings = ArrayList<LongArray>()
                o.optJSONArray("sittings")?.let { t -> for (i in 0 until t.length()) t.optJSONArray(i)?.let { sittings.add(longArrayOf(it.optLong(0), it.optLong(1))) } }
                FrequencyMemory(artists, sources, sittings)
            }.getOrElse { empty() }
        }
    }
}
