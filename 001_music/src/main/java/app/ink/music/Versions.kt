/*
 * Maps each song to a chosen YouTube video in one JSON file, under two keys: the song id and the
 * normalized title with the first artist. The map is read once, changed in memory, and rewritten
 * whole on every set.
 */
package app.ink.music

import java.io.File
import java.util.Locale
import org.json.JSONObject

// The hand-picked youtube video for a song, stored by song id and by its title/artist words.
object Versions {
    @Volatile private var all: JSONObject? = null

    private val file get() = File(Home.dir, "youtube-versions.json")

    // loaded once; an unreadable file starts an empty map
    @Synchronized private fun read(): JSONObject =
        all ?: runCatching { JSONObject(readText(file)) }.getOrDefault(JSONObject()).also { all = it }

    // title and first artist, trimmed and lowercased
    private fun words(title: String, artist: String) =
        "w:" + title.trim().lowercase() + "|" + artist.substringBefore(',').trim().lowercase()

    fun of(id: String): String? = read().optString(id).takeIf { it.isNotEmpty() }

    fun byWords(title: String, artist: String): String? =
        read().optString(words(title, artist)).takeIf { it.isNotEmpty() }

    /**
     * Both keys are added or removed together. If the write fails, memory is updated but the file
     * is not.
     */
    @Synchronized fun set(s: Song, video: String?) {
        val o = read()
        if (video == null) {
            o.remove(s.id)
            o.remove(words(s.title, s.artist))
        } else {
            o.put(s.id, video)
            o.put(words(s.title, s.artist), video)
        }
        runCatching {
            file.parentFile?.mkdirs()
            writeText(file, o.toString())
        }
    }

    // a youtube link or a bare 11-character video id
    fun idOf(link: String): String? {
        val t = link.trim()
        // A link with v= followed by 11 id characters yields those 11 characters. Otherwise the
        // trimmed text counts only if it is exactly 11 such characters.
        Regex("(?:[?&]v=|youtu\\.be/|/shorts/|/live/)([A-Za-z0-9_-]{11})").find(t)?.let { return it.groupValues[1] }
        return t.takeIf { Regex("^[A-Za-z0-9_-]{11}$").matches(it) }
    }
}
