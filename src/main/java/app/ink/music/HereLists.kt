/*
 * Keeps this device's song lists in a state flow that is loaded once from the JSON file. Every
 * local edit goes through set, which stamps changed lists with the current time, records removed
 * ids in the Gone store and rewrites the file. For sync, syncPart sends every list in wire form,
 * and takeSync merges the other device's part. The merge keeps local lists untouched and rebuilds
 * incoming ones from JSON.
 */
package app.ink.music

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Song lists kept on this device in lists.json and carried between devices by ListsSync.
 * Stations and episodes are left out of them.
 */
object HereLists {
    const val PREFIX = "here:"

    data class Mine(val id: String, val name: String, val songs: List<Song>, val at: Long = 0L)

    private val file get() = File(Home.dir, "lists.json")
    val all = MutableStateFlow(read())
    const val DJ_SETS = "here:djsets"

    /**
     * Any failure reading or parsing the file yields no lists at all. A single song that fails
     * songOf is skipped while the rest of its list loads, and a missing "at" reads as 0.
     */
    private fun read(): List<Mine> = try {
        val a = JSONArray(file.readText())
        (0 until a.length()).map { o0 ->
            val o = a.getJSONObject(o0)
            Mine(o.getString("id"), o.getString("name"), o.optJSONArray("songs")?.let { s ->
                (0 until s.length()).mapNotNull { runCatching { songOf(s.getJSONObject(it)) }.getOrNull() }
            } ?: emptyList(), o.optLong("at"))
        }
    } catch (_: Throwable) { emptyList() }

    /**
     * Write failures are swallowed, so the flow can hold edits the file lacks.
     */
    private fun save() =
        runCatching { Keep.write(file, JSONArray(all.value.map { m ->
            JSONObject().put("id", m.id).put("name", m.name)
                .put("songs", JSONArray(m.songs.map { json(it) })).put("at", m.at)
        }).toString()) }

    /**
     * ListsSync.touched matches lists by id and counts them equal when the name and ordered song
     * ids match. Only ids reported changed get at = now, and the gone ids are stored with that
     * same time.
     */
    @Synchronized private fun set(v: List<Mine>) {
        val now = System.currentTimeMillis()
        val (changed, gone) = ListsSync.touched(all.value, v,
            { it.id },
            { a, b -> a.name == b.name && a.songs.map(Song::id) == b.songs.map(Song::id) })
        ListsSync.Gone(Home.dir).add(gone, now)
        all.value = v.map { if (it.id in changed) it.copy(at = now) else it }
        save()
    }

    fun of(id: String) = all.value.find { it.id == id }

    @Synchronized fun make(name: String, songs: List<Song>): Mine {
        // of returns the stored copy, whose at was just stamped by set.
        val m = Mine("here:${System.currentTimeMillis()}", name, songs.filter(::fits).distinctBy(Song::id))
        set(all.value + m); return of(m.id) ?: m
    }

    @Synchronized fun fromSet(s: Song) {
        // The list is created once under its fixed id; later calls only append, and a song already
        // in it is dropped by distinctBy.
        if (all.value.none { it.id == DJ_SETS }) set(all.value + Mine(DJ_SETS, "from dj sets", emptyList()))
        add(DJ_SETS, listOf(s))
    }

    /**
     * distinctBy keeps the first occurrence, so a song already present stays where it was and new
     * ones go to the end.
     */
    @Synchronized fun add(id: String, songs: List<Song>) =
        set(all.value.map { if (it.id != id) it
            else it.copy(songs = (it.songs + songs.filter(::fits)).distinctBy(Song::id)) })

    /**
     * An index outside the list leaves it unchanged.
     */
    @Synchronized fun remove(id: String, index: Int) =
        set(all.value.map { if (it.id != id) it else it.copy(songs = it.songs.filterIndexed { i, _ -> i != index }) })

    @Synchronized fun removeAll(id: String, songs: Collection<String>) =
        set(all.value.map { if (it.id != id) it else it.copy(songs = it.songs.filterNot { s -> s.id in songs }) })

    @Synchronized fun delete(id: String) = set(all.value.filter { it.id != id })

    @Synchronized fun rename(id: String, name: String) {
        // A blank name returns without any change.
        val n = name.trim().ifEmpty { return }
        set(all.value.map { if (it.id != id) it else it.copy(name = n) })
    }

    @Synchronized fun duplicate(name: String, songs: List<Song>, after: String? = null): Mine {
        // If "Mix copy" exists, this tries "Mix copy 2", then "Mix copy 3", and so on.
        var n = "$name copy"; var k = 2
        while (all.value.any { it.name == n }) n = "$name copy ${k++}"
        // pick an id that no list has yet
        var t = System.currentTimeMillis()
        while (all.value.any { it.id == "here:$t" }) t++
        val m = Mine("here:$t", n, songs.filter(::fits).distinctBy(Song::id))
        // insert right after the list it came from, not at the bottom like a fresh playlist
        val i = all.value.indexOfFirst { it.id == after }
        set(if (i < 0) all.value + m else all.value.toMutableList().apply { add(i + 1, m) })
        return of(m.id) ?: m
    }

    /** this device's half of a sync - every list in wire form plus the removed ones */
    fun syncPart(wire: (Song) -> JSONObject): JSONObject = ListsSync.part(
        all.value.map { ListsSync.Wired(it.id, it.name, it.songs.map(wire), it.at) },
        ListsSync.Gone(Home.dir).read())

    /**
     * Shares the object lock with set, so merges and local edits never interleave.
     */
    @Synchronized fun takeSync(part: JSONObject, song: (JSONObject) -> Song?) {
        val gone = ListsSync.Gone(Home.dir)
        val (theirs, theirGone) = ListsSync.read(part)
        val mine = all.value
        val m = ListsSync.merge(mine.map { ListsSync.Wired(it.id, it.name, it.songs.map(SyncHub::wire), it.at) },
            gone.read(), theirs, theirGone)
        // With no change, neither the Gone store nor the file is written.
        if (!m.changed) return
        val byId = mine.associateBy { it.id }
        gone.write(m.gone)
        // our own lists stay as they are; lists taken from the other side are rebuilt from their wire form
        all.value = m.lists.map { w ->
            val l = w.list
            // Lists not marked theirs must exist in mine, since getValue throws otherwise.
            if (!w.theirs) byId.getValue(l.id)
            else {
                // When song returns null, away builds a placeholder; if either throws, only that
                // song is dropped.
                val songs = l.songs.mapNotNull { o -> runCatching { song(o) ?: away(o) }.getOrNull() }
                Mine(l.id, l.name, songs.filter(::fits).distinctBy(Song::id), l.at)
            }
        }
        // The at values come from the merge as they are, because set is bypassed here.
        save()
    }

    /** a placeholder song built from its wire form, or null when it has no id */
    private fun away(o: JSONObject): Song? {
        val id = o.optString("id").ifEmpty { return null }
        val artist = o.optString("artist")
        // albumId falls back to the song id and albumArtist to the artist; the numeric fields are
        // zero.
        return Song(id, "", o.optString("title"), artist, o.optString("album"),
            o.optString("albumId").ifEmpty { id }, o.optString("albumArtist").ifEmpty { artist },
            o.optLong("duration"), 0, 0, 0, art = o.optString("art").ifEmpty { null })
    }

    private fun fits(s: Song) = !s.station && !s.episode
}
