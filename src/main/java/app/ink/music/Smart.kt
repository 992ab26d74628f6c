/*
 * Keeps saved smart lists in a state flow loaded from a JSON file and rewritten after each change,
 * and exposes listening history plus loved and kept ids as facts for the list rules.
 */
package app.ink.music

import kotlinx.coroutines.flow.MutableStateFlow
import java.io.File

object Smart {

    // Smart lists, each a saved rule, kept on disk as JSON.
    private val file = File(Home.dir, "smart-lists.json")
    /**
     * A missing or unreadable file yields an empty list.
     */
    val lists = MutableStateFlow(runCatching { SmartLists.load(readText(file)) }.getOrDefault(emptyList()))
    /**
     * Write failures are dropped, and the in-memory lists stay changed.
     */
    private fun keep() { runCatching { Home.write(file, SmartLists.save(lists.value)) } }
    /**
     * A matching id is replaced in place, keeping its order; a new id is appended.
     */
    fun put(l: SmartLists.SmartList) { lists.value = if (lists.value.any { it.id == l.id }) lists.value.map { if (it.id == l.id) l else it } else lists.value + l; keep() }
    fun remove(id: String) { lists.value = lists.value.filterNot { it.id == id }; keep() }

    /** The library, as a smart list sees it — what you heard, loved, kept, and what's known. */
    fun facts(heard: Listening, loved: Set<String>, kept: Set<String>): SmartLists.Facts<Song> = object : SmartLists.Facts<Song> {
            override fun id(s: Song) = s.id
            override fun loved(s: Song) = s.id in loved
            // Songs never played count as 0 plays and a last play of 0.
            override fun plays(s: Song) = heard.plays[s.id] ?: 0
            override fun last(s: Song) = heard.last[s.id] ?: 0L
            override fun added(s: Song) = s.modified
            override fun bpm(s: Song) = Tempos.kept(s.id)?.bpm ?: 0.0
            override fun length(s: Song) = s.duration
            // Uploads count as youtube, and any other source reads as this computer.
            override fun from(s: Song) = when (SongsFrom.of(s)) {
                "youtube" -> "youtube"
                "server" -> "your server"
                "uploads" -> "youtube"
                else -> "this computer"
            }
            override fun kept(s: Song) = s.id in kept
            override fun genre(s: Song, g: String) = Genres.fits(s.artist, g)
        }
}
