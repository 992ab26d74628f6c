/*
 * Keeps the followed artists in a state flow, loads them from a JSON file and saves them back in
 * the background after every change. start must run first: it loads the file, then merges in the
 * signed-in account's library artists each time an account appears. Names are compared without
 * regard to case, so one entry exists per name.
 */
package app.ink.music

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray

/**
 * Who the listener follows. The list is kept on the device, and when an
 * account is signed in its artists on YouTube Music are merged in.
 */
object Follows {
    data class Who(val name: String, val id: String)

    /** Everyone followed. */
    val all = MutableStateFlow<List<Who>>(emptyList())

    private val file = File(Home.dir, "following.json")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val writing = Mutex()

    /** Reads what was kept before, and asks YouTube once it is signed in. */
    fun start() {
        /**
         * When Local.on is set, nothing is loaded and sign-ins are not watched.
         */
        if (Local.on) return
        /**
         * A missing or unreadable file leaves the list empty.
         */
        all.value = runCatching {
            val a = JSONArray(file.readText())
            (0 until a.length()).map { a.getJSONObject(it) }.map { Who(it.getString("name"), it.optString("id")) }
        }.getOrDefault(emptyList())
        scope.launch { TubeAccount.who.collect { if (it != null) fromYouTube() } }
    }

    fun follows(name: String) = all.value.any { it.name.equals(name, true) }

    /** Follows or unfollows — keeps it here, and on YouTube with a channel. */
    fun set(name: String, id: String, on: Boolean) {
        // Following puts the name first and drops any older entry with the same name.
        all.update { l -> if (on) listOf(Who(name, id)) + l.filterNot { it.name.equals(name, true) }
            else l.filterNot { it.name.equals(name, true) } }
        keep()
        val tube = TubeAccount.tube() ?: return
        // Only ids starting with UC go to the account, in the background; failures are ignored.
        if (id.startsWith("UC")) scope.launch { runCatching { tube.follow(id, on) } }
    }

    /** The account's own added artists, merged in rather than replacing ours. */
    internal fun fromYouTube() {
        val tube = TubeAccount.tube() ?: return
        runCatching {
            val there = tube.items("FEmusic_library_corpus_artists", 500)
                .filter { it.kind == InnerTube.Kind.ARTIST }
                .map { Who(it.title, it.id) }
            // distinctBy keeps the first match, so a local entry beats a YouTube one with the same
            // name.
            all.update { (it + there).distinctBy { w -> w.name.lowercase() } }
            keep()
        }
    }

    private fun keep() {
        // The text is taken inside the lock, so the last write saves the latest list.
        scope.launch {
            writing.withLock {
                val text = JSONArray(all.value.map {
                    org.json.JSONObject().put("name", it.name).put("id", it.id)
                }).toString()
                runCatching { Home.write(file, text) }
            }
        }
    }
}
