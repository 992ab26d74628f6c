/*
 * Finds a cover link for an album or a song and caches each answer as a file named from a sha1 of
 * the lowercased name and artist, with song keys given their own prefix. Placeholder names return
 * null without any lookup. At most two lookups run at once, coordinated by gate and the asking
 * counter. A failed lookup is written as an empty file only when the host answers, so misses while
 * offline are retried later.
 */
package app.ink.music

import java.io.File
import java.util.Locale

/** Looks up covers at most two at a time and caches each answer, a miss as an empty file. */
object FoundCovers {
    private val nameless = setOf("", "unknown", "unknown album", "unknown artist", "untitled")
    private const val WEEK = 7L * 24 * 60 * 60 * 1000

    fun link(dir: File, album: String, artist: String, elsewhere: ((String, String) -> String?)? = null): String? = find(dir, album, artist, true, elsewhere)

    fun song(dir: File, title: String, artist: String): String? = find(dir, title, artist, false, null)

    private fun find(dir: File, album: String, artist: String, record: Boolean, elsewhere: ((String, String) -> String?)?): String? {
        val name = album.trim()
        val named = artist.trim()
        // Brackets are trimmed before comparing, so "[Unknown]" or "<untitled>" also count as
        // nameless.
        if (name.lowercase().trim('[', ']', '<', '>') in nameless) return null
        if (named.lowercase().trim('[', ']', '<', '>') in nameless) return null
        val key = (if (record) "" else "song-") + sha1("$name|$named".lowercase().encodeToByteArray()).hex()
        val held = File(dir, "found-$key")
        if (held.exists()) {
            // A file that cannot be read is treated like an empty one.
            val read = runCatching { held.readText() }.getOrDefault("")
            if (read.isNotEmpty()) return read
            // A cached miss is trusted for a week, and only if it was written after the cutoff time.
            if (nowMs() - held.lastModified() < WEEK && held.lastModified() > 1_794_155_438_000L) return null
        }
        // This waits while two lookups are running. The finally block decrements the counter and
        // wakes a waiter even when the lookup throws.
        gate.run { while (asking >= 2) gate.await(60_000); asking++ }
        return try {
            // Curation first, then the caller's fallback.
            val url = Curation.cover(name, named, record) ?: elsewhere?.let { runCatching { it(name, named) }.getOrNull() }
            if (url == null && !reachable()) return null
            runCatching { dir.mkdirs(); held.writeText(url ?: "") }
            url
        } finally { gate.run { asking--; gate.wake() } }
    }

    private val gate = Signal()
    private var asking = 0

    // Whether the catalog host answers at all; a miss is only cached when it does.
    private fun reachable(): Boolean = runCatching { http("https://itunes.apple.com/", "HEAD", connectTimeout = 5000, readTimeout = 5000).code > 0 }.getOrDefault(false)
}
