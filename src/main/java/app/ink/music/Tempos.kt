/*
 * Caches, per song, the tempo and key heard near the start and near the end of the track. of()
 * first checks the cache, which loads the JSON file on first use. On a miss it finds a playable
 * url, decodes about 25 seconds at each end, merges the two readings into one Read and stores it.
 * save() writes the cache back, and fits and apart compare tempos while allowing for half- or
 * double-time readings.
 */
package app.ink.music

import java.io.File
import kotlin.math.abs
import org.json.JSONObject

/** What each song's in and out sections say their tempo and key are. Read once, then kept. */
object Tempos {

    /**
     * Fields without the out prefix describe the head of the song. The out fields default to those
     * same values.
     */
    data class Read(
        val bpm: Double, val sure: Double, val key: Key.Found?,
        val outBpm: Double = bpm, val outSure: Double = sure, val outKey: Key.Found? = key,
    ) {
        /** Something real was heard on both ends. */
        val usable get() = bpm > 0 && outBpm > 0 && sure >= LOOSE && outSure >= LOOSE
    }

    /** The least sureness both ends need for a read to be usable. */
    const val LOOSE = 2.8

    private val kept = LinkedHashMap<String, Read>()
    /**
     * This is set before the file is read, so a missing or unreadable file is tried only once.
     */
    private var loaded = false

    fun kept(id: String): Read? { load(); synchronized(kept) { return kept[id] } }

    /**
     * Find the two tempos: one decode near the start, one near the end, never loading the rest.
     */
    fun of(song: Song): Read? {
        kept(song.id)?.let { return it }

        val url = when {
            // A streamed song with no offline copy needs a stream url. If none comes back, the
            // song is not cached.
            song.tube && Offline.file(song.id) == null -> YouTube.stream(song.id) ?: return null
            else -> Player.where(song)
        }
        if (url.isEmpty()) return null

        val head = Crossfade.decode(url, 2.0, 25.0)
        val tail = Crossfade.decode(url, -27.0, 25.0)
        // The tail's position is the decoded length, or else the song's duration, minus 27000 ms,
        // floored at zero. A 200000 ms song gives 173000.
        val read = both(
            head?.first, 2000L,
            tail?.first, ((head?.second ?: tail?.second ?: song.duration) - 27_000).coerceAtLeast(0L),
        ) ?: return null

        synchronized(kept) { kept[song.id] = read }
        return read
    }

    /** Combines the head and tail readings, each end falling back on the other when it heard nothing. */
    private fun both(head: FloatArray?, headAt: Long, tail: FloatArray?, tailAt: Long): Read? {
        if (head == null && tail == null) return null
        // 22050 is handed to every finder along with the samples.
        val r = 22_050
        val hb = head?.let { Beat.find(it, r, headAt, false) }
        val hk = head?.let { Key.find(it, r) }
        val tb = tail?.let { Beat.find(it, r, tailAt, false) }
        val tk = tail?.let { Key.find(it, r) }
        // If only the head heard a beat, both ends take the head's reading, and the same goes for
        // the tail.
        val inB = hb ?: tb; val outB = tb ?: hb
        // This zero Read is still cached by of(), so the song is not measured again, and usable
        // stays false.
        if (inB == null || outB == null) return Read(0.0, 0.0, null)
        return Read(inB.bpm, inB.sure, hk ?: tk, outB.bpm, outB.sure, tk ?: hk)
    }

    /** The same tempo, allowing for one reading landing on half or twice the other. */
    fun fits(bpm: Double, want: Double, near: Double = 0.04): Boolean =
        bpm > 0 && listOf(bpm, bpm * 2, bpm / 2).any { abs(it / want - 1) <= near }

    /** How far apart two tempos are, allowing the first to be read at half or twice its value. */
    fun apart(a: Double, b: Double): Double =
        listOf(a, a * 2, a / 2).minOf { abs(it / b - 1) }

    private fun file() = File(Home.dir, "tempos.json")

    private fun load() {
        if (loaded) return; loaded = true
        runCatching {
            val o = JSONObject(file().readText())
            synchronized(kept) {
                o.keys().forEach { k ->
                    val e = o.optJSONObject(k) ?: return@forEach
                    // Entries without version 2 are skipped and will be measured afresh.
                    if (e.optInt("v") != 2) return@forEach
                    kept[k] = Read(
                        e.getDouble("bpm"), e.getDouble("sure"), keyOf(e, ""),
                        e.optDouble("obpm", e.getDouble("bpm")),
                        e.optDouble("osure", e.getDouble("sure")), keyOf(e, "o"),
                    )
                }
            }
        }
    }

    @Synchronized fun save() {
        val o = JSONObject()
        synchronized(kept) {
            // At most 8000 entries are written, taken from the end of the map's iteration order.
            kept.entries.toList().takeLast(8000).forEach { (k, r) ->
                val e = JSONObject().put("v", 2)
                    .put("bpm", r.bpm).put("sure", r.sure).put("obpm", r.outBpm).put("osure", r.outSure)
                // Key fields are written only when a key exists. keyOf treats a missing pc as no
                // key.
                r.key?.let { e.put("pc", it.pc).put("minor", it.minor).put("ksure", it.sure) }
                r.outKey?.let { e.put("opc", it.pc).put("ominor", it.minor).put("oksure", it.sure) }
                o.put(k, e)
            }
        }
        // Write failures are ignored, and the cache stays in memory.
        runCatching { Keep.write(file(), o.toString()) }
    }

    /**
     * p is the field prefix: an empty one for the head key, "o" for the tail key.
     */
    private fun keyOf(e: JSONObject, p: String): Key.Found? =
        if (e.has(p + "pc"))
            Key.Found(e.getInt(p + "pc"), e.getBoolean(p + "minor"), e.getDouble(p + "ksure").toFloat())
        else null
}
