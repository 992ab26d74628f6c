/*
 * Holds the kept list in a state flow that read fills once, when the object is first used; keep
 * and letGo each replace the whole list and then rewrite the file through save. Each kept song is
 * passed to Stations.remember, both on load and on keep.
 */
package app.ink.music

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

// stations the listener chose to keep, newest first, stored in stations-kept.json
// together with the note (said) given when each was kept.
object KeptStations {
    data class Kept(val song: Song, val said: String)
    private val file get() = File(Home.dir, "stations-kept.json")
    val all = MutableStateFlow(read())

    fun has(id: String) = all.value.any { it.song.id == id }

    fun keep(s: Song, said: String) {
        // Keeping an id that is already kept does nothing, so the first note stays and no
        // duplicate appears.
        if (has(s.id)) return
        Stations.remember(s)
        all.value = listOf(Kept(s, said)) + all.value
        save()
    }

    fun letGo(id: String) {
        all.value = all.value.filter { it.song.id != id }
        save()
    }

    fun toggle(s: Song, said: String) = if (has(s.id)) letGo(s.id) else keep(s, said)

    private fun read(): List<Kept> = runCatching {
        // A missing or malformed file, or any entry without a required song field, leaves the
        // whole list empty rather than partly loaded.
        val a = JSONArray(file.readText())
        (0 until a.length()).map { a.getJSONObject(it) }
            .map { Kept(songOf(it.getJSONObject("song")), it.optString("said")) }
            .onEach { Stations.remember(it.song) } // kept stations are remembered as well
    }.getOrDefault(emptyList())

    private fun save() = runCatching {
        Home.write(file, JSONArray(all.value.map { JSONObject().put("song", it.song.json()).put("said", it.said) }).toString())
    }
}
