/*
 * Keeps a file-backed list of items the listener was shown and how each was judged, and derives
 * artist weights and source shares from it. On construction the JSON file is read, and only
 * entries from the last 120 days are kept. Each heard call changes the in-memory list and then
 * rewrites the whole file. All reads and the write go through guard.run.
 */
package app.ink.music

import java.io.File
import kotlin.math.exp
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * What the listener has already seen, and how they judged it.
 */
class Tuned(private val file: File) {

    private val guard = Guard()
    data class Heard(val id: String, val artist: String, val kind: Kind, val at: Long, val from: String = "", val title: String = "")
    private val all = ArrayList<Heard>()

    init {
        // If the file is missing or malformed, loading stops quietly, and any entries read before
        // the failure stay loaded.
        runCatching {
            val a = JSONArray(file.readText())
            val old = nowMs() - 120 * DAY // outgrow old tastes in time
            for (i in 0 until a.length()) a.getJSONObject(i).let {
                val h = Heard(it.getString("id"), it.getString("artist"), Kind.valueOf(it.getString("kind")),
                    it.getLong("at"), it.optString("from"), it.optString("title"))
                if (h.at > old) all += h
            }
        }
    }

    fun heard(id: String, artist: String, kind: Kind, from: String = "", title: String = "") = guard.run {
        val was = all.indexOfFirst { it.id == id }
        // A repeat is ignored unless it is stronger, except NOPE, which always replaces. For
        // example, KEPT after LIKED is dropped, but DUG after SEEN replaces the entry.
        if (was >= 0 && all[was].kind.ordinal >= kind.ordinal && kind != Kind.NOPE) return@run
        // Keep the earlier source and title when the new ones are empty.
        val source = from.ifEmpty { if (was >= 0) all[was].from else "" }
        val named = title.ifEmpty { if (was >= 0) all[was].title else "" }
        // Removing and re-adding leaves one entry per id, moved to the end and given a fresh
        // timestamp.
        if (was >= 0) all.removeAt(was)
        all += Heard(id, artist, kind, nowMs(), source, named)
        val a = JSONArray()
        all.forEach { a.put(JSONObject().put("id", it.id).put("artist", it.artist).put("kind", it.kind.name).put("at", it.at).put("from", it.from).put("title", it.title)) }
        // Write failures are swallowed, so the in-memory list can run ahead of the file.
        runCatching { file.parentFile?.mkdirs(); file.writeText(a.toString()) }
    }

    /**
     * Only entries from the last 30 days count as shown.
     */
    fun shown(id: String) = guard.run { all.any { it.id == id && nowMs() - it.at < 30 * DAY } }

    /** Per-artist weight of what was kept, dug or liked, decaying with age. */
    fun brought(now: Long = nowMs()): Brought? = guard.run {
        val near = HashMap<String, Double>()
        for (h in all) {
            val w = when (h.kind) { Kind.KEPT -> 0.2; Kind.DUG -> 0.3; Kind.LIKED -> 0.4; else -> continue }
            // Weight decays with a 60-day time constant, and future timestamps count as age zero.
            // A like 60 days old adds 0.4·e⁻¹ ≈ 0.147, and each artist's total is capped at 0.85.
            near[h.artist] = min(0.85, (near[h.artist] ?: 0.0) + w * exp(-(now - h.at).coerceAtLeast(0) / DAY.toDouble() / 60.0))
        }
        if (near.isEmpty()) null else Brought("tuner", "", now, near, emptyList())
    }

    /** Scales each source's share by how its picks were received. */
    fun shares(start: Map<String, Double>): Map<String, Double> = guard.run {
        start.mapValues { (from, base) ->
            val mine = all.filter { it.from == from }
            fun c(k: Kind) = mine.count { it.kind == k }.toDouble()
            // Both sides start at 2, so a source with no history keeps its base share. Two likes
            // and one NOPE give 6/4, so the share is multiplied by 1.5, within the clamp of 0.1 to
            // 3.0.
            val good = 2 * c(Kind.LIKED) + 1.5 * c(Kind.DUG) + c(Kind.KEPT) + 2
            val bad = c(Kind.PASSED) + 2 * c(Kind.NOPE) + 0.3 * c(Kind.SEEN) + 2
            base * (good / bad).coerceIn(0.1, 3.0)
        }
    }

    /** Liked entries that have a title, newest first. */
    fun liked() = guard.run { all.filter { it.kind == Kind.LIKED && it.title.isNotEmpty() }.sortedByDescending { it.at } }

    /** First-named artists of liked or dug entries, newest first, without duplicates. */
    fun artists() = guard.run {
        all.filter { it.kind == Kind.LIKED || it.kind == Kind.DUG }
            .sortedByDescending { it.at }
            .map { it.artist.substringBefore(" & ") }
            .distinctBy { Curation.folded(it) }
    }

    /** Earliest time this artist was liked or dug. */
    fun found(artist: String) = guard.run {
        val k = Curation.folded(artist)
        all.filter { (it.kind == Kind.LIKED || it.kind == Kind.DUG) && Curation.folded(it.artist.substringBefore(" & ")) == k }
            .minOfOrNull { it.at }
    }

    /** Whether anything by this artist was liked. */
    fun likedArtist(artist: String) = guard.run {
        val k = Curation.folded(artist.substringBefore(" & "))
        all.any { it.kind == Kind.LIKED && Curation.folded(it.artist.substringBefore(" & ")) == k }
    }

    /** Passed entries as short plays. */
    fun skips() = guard.run {
        all.filter { it.kind == Kind.PASSED }.map { Taste.Play(it.artist, it.at, 2_000) }
    }

    /** Ordered by strength: a weaker judgement never replaces a stronger one, except NOPE. */
    enum class Kind { SEEN, PASSED, KEPT, DUG, LIKED, NOPE }

    /**
     * DAY is one day in milliseconds.
     */
    private companion object { const val DAY = 86_400_000L }
}
