/*
 * Remembers one YouTube match per track under a key of folded lead artist and folded title, in a
 * map guarded by its own lock. keepIn must run first: it loads the file once and fixes where found
 * later rewrites the whole map.
 */
package app.ink.music

import java.io.File
import org.json.JSONObject

/**
 * Remembered YouTube matches per track, kept in memory and written through to a JSON file.
 */
object TubeMatches {
    /**
     * Every read and write synchronizes on this map, which also serializes loading and saving.
     */
    private val kept = HashMap<String, Match>()
    @Volatile
    private var file: File? = null

    /** A remembered match for one track. */
    data class Match(
        val id: String, val title: String, val artist: String,
        val album: String, val ms: Long, val art: String?,
    ) {
        /**
         * A null art is stored as an empty string, and of turns it back into null.
         */
        fun json(): JSONObject = JSONObject()
            .put("id", id).put("title", title).put("artist", artist)
            .put("album", album).put("ms", ms).put("art", art.orEmpty())

        companion object {
            fun of(o: JSONObject): Match? {
                val id = o.optString("id")
                // Entries whose id does not start with "y" are dropped on load, so the next save
                // leaves them out.
                if (!id.startsWith("y")) return null
                return Match(
                    id, o.optString("title"), o.optString("artist"), o.optString("album"),
                    o.optLong("ms"), o.optString("art").ifEmpty { null },
                )
            }
        }
    }

    /** Loads the matches from [f] once; later saves go to the same file. */
    fun keepIn(f: File): Any {
        synchronized(kept) {
            // Only the first call takes effect, and a later call with another file is ignored.
            if (file != null) return Unit
            file = f
            // A missing or unparsable file still sets the file, and it keeps whatever entries
            // loaded before the failure.
            runCatching {
                val o = JSONObject(f.readText())
                for (k in o.keys()) Match.of(o.optJSONObject(k) ?: continue)?.let { kept[k] = it }
            }
        }
        return Unit
    }

    /** The lookup key: the folded lead artist and the folded title. */
    fun key(title: String, artist: String): String =
        Search.fold(artist.substringBefore(", ")) + " / " + Search.fold(title)

    fun of(title: String, artist: String): Match? = synchronized(kept) { kept[key(title, artist)] }

    /** Found: in memory at once, on disk right after; null when no file is set. */
    fun found(title: String, artist: String, m: Match): Result<Unit>? =
        synchronized(kept) {
            kept[key(title, artist)] = m
            val o = JSONObject()
            for ((k, v) in kept) o.put(k, v.json())
            // Null when no file is set, and a failure when writing fails; the in-memory entry
            // stays either way.
            file?.runCatching {
                parentFile?.mkdirs()
                writeText(o.toString())
            }
        }
}
