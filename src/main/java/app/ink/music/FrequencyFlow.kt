/*
 * Scores how smoothly one track leads into the next and how a track's listener count compares with
 * a target. follows adds bonuses and penalties for tempo, key and loudness, using apart for tempo
 * and the Key helpers for keys. aimed turns a listener count into a separate bonus. gain and
 * listeners fetch inputs from Deezer and Gems.heard, remembering every title/artist result,
 * failures included, in maps that each have their own lock.
 */
package app.ink.music

import org.json.JSONObject

/** Scores how well each track follows the one before it. */
object FrequencyFlow {

    /** A track's measured features. outBpm/outKey are the effective outgoing values
     *  (defaulting to the measured ones); gain is Deezer's per-track loudness (dB). */
    data class Sound(
        val bpm: Double = 0.0, val key: Key.Found? = null,
        val outBpm: Double = bpm, val outKey: Key.Found? = key, val gain: Double? = null
    )

    // Smallest gap between two tempos, allowing for the half/double feel.
    fun apart(a: Double, b: Double): Double =
        listOf(a, a * 2, a / 2).minOf { kotlin.math.abs(it / b - 1) }

    fun follows(now: Sound?, next: Sound?): Double {
        if (now == null || next == null) return 0.0
        var s = 0.0
        // Tempo — scored on the outgoing tempo, allowing half/double time. Missing
        // data stays neutral.
        if (now.outBpm > 0 && next.bpm > 0) {
            // apart(140, 70) compares 140, 280 and 70 against 70, giving 0, so a half-time pair
            // earns the full 0.2.
            val d = apart(next.bpm, now.outBpm)
            s += when { d <= 0.04 -> 0.2; d <= 0.08 -> 0.1; d <= 0.15 -> 0.0; else -> -0.1 }
        }
        // Key — a fitting key earns, a clashing one costs.
        if (Key.fit(now.outKey, next.key)) s += 0.1
        else if (Key.clash(now.outKey, next.key)) s -= 0.1
        // Loudness — only scored when both gains are known; a big gap costs.
        val g1 = now.gain; val g2 = next.gain
        if (g1 != null && g2 != null)
            // A gap of 2 dB or less earns 0.05, a gap over 6 dB costs 0.05, and anything in
            // between is neutral.
            s += if (kotlin.math.abs(g1 - g2) <= 2.0) 0.05 else if (kotlin.math.abs(g1 - g2) > 6.0) -0.05 else 0.0
        return s
    }

    /**
     * Rewards listener counts whose log10 lies near `aim` (a Gaussian bump peaking at 0.3)
     * and lightly taxes tracks with 1.5M+ listeners.
     */
    fun aimed(listeners: Long?, aim: Double): Double {
        if (listeners == null || listeners <= 0) return 0.0
        val x = kotlin.math.log10(listeners.toDouble())
        val d = x - aim
        // With x equal to aim the bump gives 0.3 and shrinks as the gap grows; 1,500,000 listeners
        // or more subtract 0.15, so the result can be negative.
        return 0.3 * kotlin.math.exp(-d * d / 0.6050000000000001) - (if (listeners >= 1_500_000) 0.15 else 0.0)
    }

    // Deezer's loudness gain in dB. Best-effort, cached; a missing or zero gain is null.
    private val gains = HashMap<String, Double?>()
    fun gain(title: String, artist: String): Double? {
        val k = "$title\u0000$artist".lowercase()
        // A stored null also counts as a hit, so failed lookups are never retried; the lock is
        // released during the network calls, so two threads may fetch the same key.
        synchronized(gains) { if (gains.containsKey(k)) return gains[k] }
        val g = runCatching {
            // Only the artist text before the first ", " is searched.
            val q = "artist:\"${artist.substringBefore(", ")}\" track:\"$title\""
            val r = Curation.get("https://api.deezer.com/search/track?q=${urlEncode(q)}&limit=1")
            val tid = JSONObject(r).optJSONArray("data")?.optJSONObject(0)?.optLong("id") ?: return@runCatching null
            val t = JSONObject(Curation.get("https://api.deezer.com/track/$tid"))
            val v = t.optDouble("gain")
            // optDouble gives NaN for a missing gain, so both NaN and zero become null.
            if (v.isNaN() || v == 0.0) null else v
        }.getOrNull()
        synchronized(gains) { gains[k] = g }
        return g
    }

    // Cached listener count from Gems.heard.
    private val heard = HashMap<String, Long?>()
    fun listeners(title: String, artist: String, key: String): Long? {
        val k = "$title\u0000$artist".lowercase()
        // This caches the same way as gain, and the cache key ignores key.
        synchronized(heard) { if (heard.containsKey(k)) return heard[k] }
        val h = Gems.heard(title, artist, key)?.listeners
        synchronized(heard) { heard[k] = h }
        return h
    }
}
