/*
 * Maps a genre name to the art of the first item with art in its InnerTube mood shelves. The cache
 * is loaded from disk once, when the object is first used.
 */
package app.ink.music

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONObject

// Genre art that has been found is kept in memory and on disk; a failed or empty lookup is not
// stored. At most two lookups run at a time.
object GenreArt {
    private val known = ConcurrentHashMap<String, String>()
    private val asking = Semaphore(2)
    private val file = File(Home.cache, "genre-art.json")
    /**
     * A missing or malformed cache file is ignored and leaves the map empty.
     */
    init {
        runCatching {
            val o = JSONObject(file.readText())
            o.keys().forEach { known[it] = o.getString(it) }
        }
    }

    // Only returns what is already known; null means no art is known yet.
    fun kept(name: String): String? = known[name]

    suspend fun of(name: String, params: String): String? = withContext(Dispatchers.IO) {
        known[name]?.let { return@withContext it }
        asking.withPermit {
            // This is checked again after the permit is taken, since another lookup for the same
            // name may have stored art while this call waited.
            known[name]?.let { return@withContext it }
            val shelves = runCatching { InnerTube().mood(params) }.getOrDefault(emptyList())
            val art = shelves.firstNotNullOfOrNull { s -> s.items.firstNotNullOfOrNull { it.art } }
                ?: return@withContext null  // nothing learned — ask again next time
            known[name] = art
            // The whole map is rewritten each time, and if the write fails the art is still
            // returned but kept in memory only.
            runCatching { synchronized(file) { file.parentFile?.mkdirs(); file.writeText(JSONObject(known as Map<*, *>).toString()) } }
            art
        }
    }
}
