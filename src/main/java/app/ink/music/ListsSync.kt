/*
 * Reconciles this device's playlists with another device's, and carries them and their deletion
 * times to and from JSON. The per-id outcome depends only on the two list times and the later
 * deletion time. read and part convert between JSON and Wired lists, merge decides which version
 * of each list survives, and touched finds which ids changed locally. Gone keeps this device's
 * deletion map in a file, read whole and rewritten on each add.
 */
package app.ink.music

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Merges playlists between devices. Each list carries its own time, so for two lists with
 * the same id the newer one wins. Lists present on only one side are carried over. Deletions
 * are recorded in gone maps, which keep a deleted list from coming back unless it was edited
 * after it was deleted.
 */
object ListsSync {

    /** A list on the wire, reduced to what the merge needs. Songs stay as the JSON they arrived in. */
    data class Wired(val id: String, val name: String, val songs: List<JSONObject>, val at: Long)

    /** One list kept from one side, and whether it came from them. */
    data class Kept(val list: Wired, val theirs: Boolean)

    /** The outcome: the lists to write (in order), the grown gone-map, and whether anything moved. */
    data class Merged(val lists: List<Kept>, val gone: Map<String, Long>, val changed: Boolean)

    /**
     * Merges my lists with theirs. The gone maps are unioned, keeping the later deletion. For
     * each id the newer list wins, and a list is dropped when its deletion is at least as new
     * as that list's time.
     */
    fun merge(
        mine: List<Wired>,
        myGone: Map<String, Long>,
        theirs: List<Wired>,
        theirGone: Map<String, Long>,
    ): Merged {
        val gone = HashMap(myGone)
        /**
         * Their deletion replaces mine only when strictly later, so mine 5 and theirs 9 for one id
         * gives 9.
         */
        for ((id, at) in theirGone) if (at > (gone[id] ?: Long.MIN_VALUE)) gone[id] = at
        val theirsById = theirs.associateBy { it.id }
        val out = ArrayList<Kept>()
        /**
         * The union can only add ids or raise times, so any difference from myGone means their
         * side brought in a deletion.
         */
        var changed = gone.keys != myGone.keys || gone.any { (id, at) -> myGone[id] != at }
        val mineIds = mine.mapTo(HashSet()) { it.id }
        for (m in mine) {
            val t = theirsById[m.id]
            // Ties keep mine: at 10 on both sides, my version is kept and does not count as a
            // change.
            val best = if (t != null && t.at > m.at) Kept(t, true) else Kept(m, false)
            val deleted = gone[m.id]
            // A deletion at the same time as the list drops it, so deleted 10 against a list at 10
            // drops it, while a list at 11 survives. Dropping one of my lists is a change.
            if (deleted != null && deleted >= best.list.at) { changed = true; continue }
            // Taking their newer version replaces my local copy, so it counts as a change.
            if (best.theirs) changed = true
            out.add(best)
        }
        for (t in theirs) {
            // Shared ids were already settled in the loop over mine.
            if (t.id in mineIds) continue
            val deleted = gone[t.id]
            // Their deleted list was never local, so skipping it leaves changed untouched.
            if (deleted != null && deleted >= t.at) continue
            out.add(Kept(t, true))
            changed = true
        }
        return Merged(out, gone, changed)
    }

    /**
     * Which lists were touched and which were deleted: the ids of lists in [new] that are
     * missing from [old] or not [same] as their old version, and the ids of lists in [old]
     * that are no longer in [new].
     */
    fun <L> touched(
        old: List<L>,
        new: List<L>,
        id: (L) -> String,
        same: (L, L) -> Boolean,
    ): Pair<Set<String>, Set<String>> {
        val before = old.associateBy(id)
        val now = new.mapTo(HashSet(), id)
        // An id that was not in old counts as changed even though it has no earlier version to
        // compare.
        val changed = new.filter { before[id(it)]?.let { o -> !same(o, it) } ?: true }.mapTo(HashSet(), id)
        val gone = before.keys.filterTo(HashSet()) { it !in now }
        return changed to gone
    }

    /** The wire form of the lists and their deletions. */
    fun part(lists: List<Wired>, gone: Map<String, Long>): JSONObject {
        val g = JSONObject()
        for ((id, at) in gone) g.put(id, at)
        val arr = JSONArray(lists.map { l ->
            JSONObject().put("id", l.id).put("name", l.name).put("songs", JSONArray(l.songs)).put("at", l.at)
        })
        return JSONObject().put("lists", arr).put("gone", g)
    }

    /** Reads lists and deletions back from [part]. Entries without an id are skipped. */
    fun read(part: JSONObject): Pair<List<Wired>, Map<String, Long>> {
        val a = part.optJSONArray("lists") ?: JSONArray()
        val lists = (0 until a.length()).mapNotNull { i ->
            val o = a.optJSONObject(i) ?: return@mapNotNull null
            // A missing id reads as an empty string, so the entry is dropped.
            val id = o.optString("id").ifEmpty { return@mapNotNull null }
            val s = o.optJSONArray("songs") ?: JSONArray()
            // A missing time reads as 0, so any deletion at 0 or later removes that list in merge.
            Wired(id, o.optString("name").ifBlank { "playlist" },
                (0 until s.length()).mapNotNull { s.optJSONObject(it) }, o.optLong("at"))
        }
        return lists to gones(part.optJSONObject("gone"))
    }

    private fun gones(o: JSONObject?): Map<String, Long> {
        val out = HashMap<String, Long>()
        // A value that does not read as a number is stored as 0.
        o?.keys()?.forEach { out[it] = o.optLong(it) }
        return out
    }

    /** The local record of which lists this phone deleted, and when. */
    class Gone(private val dir: File) {
        private val file get() = File(dir, "lists-gone.json")

        /**
         * A missing or unparsable file gives an empty map, which hides any deletions it held.
         */
        fun read(): Map<String, Long> = runCatching { gones(JSONObject(file.readText())) }
            .getOrDefault(emptyMap())

        fun write(gone: Map<String, Long>) {
            val o = JSONObject()
            for ((id, at) in gone) o.put(id, at)
            // Any failure to write is swallowed, so the deletions recorded here can be lost
            // without notice.
            runCatching { Keep.write(file, o.toString()) }
        }

        fun add(ids: Collection<String>, at: Long) {
            if (ids.isEmpty()) return
            // Ids already in the map take the new time, even if it is earlier than the one stored.
            write(read() + ids.associateWith { at })
        }
    }
}
