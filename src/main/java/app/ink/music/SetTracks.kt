/*
 * Remembers, per set id, the tracks recognised at playback positions and how far into the set
 * recognition has been asked, stored as JSON so a revisited set resumes. [due] switches sets
 * through [reset] and picks positions to recognise; [found] records each answer, moves the asked
 * mark, schedules the next live re-check and saves through [keep]. Read and write errors are
 * swallowed, leaving an empty record.
 */
package app.ink.music

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

/** Tracks recognised in a set, by position, kept in sets-heard.json under [dir] so they are found
 *  again without asking. */
class SetTracks(var dir: File? = null) {

    data class Track(val title: String, val artist: String, val at: Long)

    /**
     * Tracks of the current set, re-sorted by position after each addition.
     */
    val heard = MutableStateFlow<List<Track>>(emptyList())
    val added = MutableStateFlow<Track?>(null)

    private var set: String? = null                  // id of the current set
    private var asked = -1L                          // how far into the set has been asked about
    private var nextLive = 0L                        // when the next live re-check is due

    /**
     * Null when [dir] is unset, and then [keep] writes nothing.
     */
    private val file get() = dir?.let { File(it, "sets-heard.json") }

    /** Switches to set [id] and loads what was kept for it. */
    fun reset(id: String?, pos: Long = 0L, now: Long = 0L) {
        set = id
        added.value = null
        // The first live re-check falls 15 s after switching sets.
        nextLive = now + 15_000
        val kept = id?.let(::heardSet)
        heard.value = kept?.second ?: emptyList()
        // A set with no record starts asking from position 0.
        asked = kept?.first ?: 0L
    }

    fun peek(id: String): List<Track> = heardSet(id)?.second ?: emptyList()

    /** When the record file last changed, 0 when there is none. */
    fun changed(): Long {
        val f = file?.takeIf(File::exists) ?: return 0
        return f.lastModified()
    }

    /**
     * A null [dir] or a missing or malformed file yields an empty object.
     */
    private fun all(): JSONObject = runCatching { JSONObject(file!!.readText()) }.getOrDefault(JSONObject())

    private fun heardSet(id: String): Pair<Long, List<Track>>? = runCatching {
        // This returns null from heardSet when the set has no entry; a missing or mistyped field
        // makes runCatching give null too.
        val o = all().optJSONObject(id) ?: return null
        val a = o.getJSONArray("tracks")
        val asked = o.getLong("asked")
        asked to (0 until a.length()).map { a.getJSONObject(it) }
            .map { Track(it.getString("t"), it.getString("a"), it.getLong("at")) }
    }.getOrNull()

    private fun keep() {
        val id = set ?: return
        val f = file ?: return
        runCatching {
            val o = all()
            o.put(id, JSONObject().put("asked", asked).put("when", nowMs())
                .put("tracks", JSONArray().also { arr ->
                    heard.value.forEach {
                        arr.put(JSONObject().put("t", it.title).put("a", it.artist).put("at", it.at))
                    }
                }))
            // Keep only the 40 most recently written sets.
            val ids = o.keys().asSequence().toList()
            if (ids.size > 40) {
                // The "when" value orders the sets, and entries lacking it count as 0; with 43
                // sets the 3 earliest are dropped.
                ids.sortedBy { o.optJSONObject(it)?.optLong("when") ?: 0L }.take(ids.size - 40).forEach(o::remove)
            }
            dir?.mkdirs()
            f.writeText(o.toString())
        }
    }

    /** Positions in this set to recognise now: steps of 90 s through the part not yet asked about,
     *  then the current position. Empty when not looking. */
    fun due(id: String, pos: Long, now: Long, looking: Boolean): List<Long> {
        if (set != id) reset(id, pos, now)
        if (!looking) return emptyList()
        if (pos < asked - 5000) asked = pos    // playback went back; start again from here
        val ask = mutableListOf<Long>()
        // From the furthest answer to the playhead, at most 40 steps.
        if (pos - asked > 120_000) {
            var p = asked + 90_000
            // Example: asked 0 and pos 300 000 give 90 000, 180 000 and 270 000; 360 000 is not
            // below 280 000, so the loop stops.
            while (p < pos - 20_000 && ask.size < 40) { ask += p; p += 90_000 }
        }
        // The playhead is added when a live re-check is due or a catch-up is under way, so 300 000
        // ends that list.
        if (now >= nextLive || ask.isNotEmpty()) ask += pos
        return ask
    }

    /** Record what a look found in this set. A track already heard within ten minutes of this place
     *  is not added again. Returns it when it is new. */
    fun found(id: String, at: Long, title: String?, artist: String?, now: Long, live: Boolean): Track? {
        if (set != id) return null
        if (at > asked) asked = at
        // Live re-checks wait longer after a match than after a miss.
        if (live) nextLive = now + if (title != null) 120_000 else 45_000
        // A miss still saves, since the asked mark may have moved.
        if (title.isNullOrBlank()) { keep(); return null }
        val a = artist ?: ""
        // Title and artist compare ignoring case, so the same song at 100 000 and 500 000 counts
        // once, but at 0 and 700 000 it counts twice.
        if (heard.value.any { it.title.equals(title, true) && it.artist.equals(a, true) &&
                kotlin.math.abs(it.at - at) < 600_000 }) return null
        val t = Track(title, a, at)
        // Sorting lets [at] take the last match as the latest position.
        heard.value = (heard.value + t).sortedBy { it.at }
        added.value = t
        keep()
        return t
    }

    /** The last track found at or before [pos], allowing 15 s of slack. */
    fun at(pos: Long): Track? = heard.value.lastOrNull { it.at <= pos + 15_000 }
}
