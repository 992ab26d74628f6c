/*
 * Appends qualifying plays to a file of one JSON record per line and reads them back, dropping
 * unreadable lines and entries that Blocked.hides matches.
 */
package app.ink.music

import java.io.File
import org.json.JSONObject

/** Listening history, one JSON object per line; only plays held at least [ENOUGH] ms are kept. */
object History {
    data class Heard(
        val at: Long, val id: String, val title: String, val artist: String,
        val album: String, val record: String, val ms: Long,
    )

    const val ENOUGH = 30_000L        // held long enough for it to count as heard
    private val file = File(Home.dir, "heard.jsonl")

    @Synchronized fun add(h: Heard) {
        // A play of 29999 ms returns here, while one of 30000 ms with a title is written.
        if (h.ms < ENOUGH || h.title.isEmpty()) return
        runCatching {
            file.appendText(JSONObject()
                .put("at", h.at).put("id", h.id).put("title", h.title)
                .put("artist", h.artist).put("album", h.album)
                .put("record", h.record).put("ms", h.ms)
                .toString() + "\n")
        }
        // Runs after every accepted play, even if the append failed.
        Listened.read()
    }

    private fun readAll(): List<Heard> =
        runCatching {
            // Each line is parsed on its own, so one corrupt line is dropped without losing the
            // rest; a missing file gives an empty list.
            file.readLines().mapNotNull { line ->
                runCatching {
                    val o = JSONObject(line)
                    Heard(o.getLong("at"), o.getString("id"), o.getString("title"),
                        o.getString("artist"), o.optString("album"),
                        o.optString("record"), o.getLong("ms"))
                }.getOrNull()
            }
        }.getOrDefault(emptyList())

    fun read(): List<Heard> =
        readAll().filter { !Blocked.hides(it.title, it.artist, it.id) }
}
