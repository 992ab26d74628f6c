/*
 * keeps copies of chosen songs in the offline folder so they play without the network. keep()
 * enters each song in keeping at progress 0 and queues one fetch per song on the single download
 * thread. fetch picks a stream url, downloads it piece by piece into an id.dl file, moves it into
 * place, then adds the id to kept. remove() drops ids from keeping, which makes a running fetch
 * stop before its next piece. songs() rebuilds Song objects from the library or from the saved
 * json.
 */
package app.ink.music

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.io.copyTo
import kotlin.io.use
import org.json.JSONObject

// offline support: keep chosen songs on this device.
// server, youtube and episode songs can be kept.
object Offline {
    private val dir = File(Home.dir, "offline").apply { mkdirs() }

    /**
     * ids of finished copies, read once from the folder at start.
     */
    val kept = MutableStateFlow(read())
    /**
     * song id to download progress from 0 to 1, for songs still being fetched.
     */
    val keeping = MutableStateFlow(mapOf<String, Float>())

    // one download at a time, on a single daemon thread.
    private val one = Executors.newSingleThreadExecutor { r -> Thread(r, "ink-offline").apply { isDaemon = true } }.asCoroutineDispatcher()
    /**
     * the supervisor lets one failed download leave the others running.
     */
    private val scope = CoroutineScope(SupervisorJob() + one)

    // size of each ranged request
    private const val PIECE = 4_194_304L

    /**
     * partial .dl files, .json metadata and empty files are not counted as kept.
     */
    private fun read() = dir.listFiles().orEmpty().filter {
        !it.name.endsWith(".dl") && !it.name.endsWith(".json") && it.length() > 0
    }.map { it.name }.toSet()

    fun keepable(s: Song) = s.server || s.tube || s.episode

    /**
     * null when the copy is missing or empty.
     */
    fun file(id: String): File? = File(dir, id).takeIf { it.isFile && it.length() > 0 }

    fun keep(songs: List<Song>, auto: Boolean = false) {
        // picked by hand: tell the automatic managers
        if (!auto) {
            val ids = songs.map { it.id }
            KeepLoved.byHand(ids)
            KeepMost.byHand(ids)
        }
        // songs already kept or already downloading are skipped, so calling again with the same
        // songs queues nothing twice.
        val todo = songs.filter { keepable(it) && it.id !in kept.value && it.id !in keeping.value }
        if (todo.isEmpty()) return
        // ids go into keeping before any launch, since fetch gives up at once on an id that is not
        // there.
        keeping.update { m -> m + todo.associate { it.id to 0f } }
        todo.forEach { s ->
            scope.launch {
                try {
                    fetch(s)
                } catch (e: Throwable) {
                    Log.d("offline ${s.id}: $e")
                }
                // cleared on success and on failure alike, so the song can be queued again later.
                keeping.update { it - s.id }
            }
        }
        // cover art travels with the song
        scope.launch { todo.filter { it.art != null && (it.server || it.tube) }.forEach { try { Covers.of(it, 640) } catch (e: Throwable) {} } }
    }

    // whether kept copies are fetched small; remembered by a marker file.
    private val smallFile = File(Home.dir, "offline-small")
    val small = MutableStateFlow(smallFile.exists())

    fun small(on: Boolean) {
        small.value = on
        try { if (on) smallFile.writeText("") else smallFile.delete() } catch (_: Throwable) {}
    }

    private fun fetch(s: Song) {
        // remove() may have run while this job waited in the queue.
        if (s.id !in keeping.value) return
        // an extension gets first say unless a small copy is wanted.
        val url = ((if (!small.value) Extensions.stream(s, true) else null)
            ?: (if (s.episode) s.path else if (s.server) Server.stream(s, small.value) else YouTube.stream(s.id, small = small.value)))
            ?.takeIf { it.isNotEmpty() }
            ?: return
        val target = File(dir, s.id)
        val part = File(dir, s.id + ".dl")
        // metadata beside the file, so the song can be described without the library.
        File(dir, s.id + ".json").writeText(json(s).toString())

        part.delete()
        if (url.startsWith("file://")) {
            // device song from another source: just copy it down
            try { File(URI(url)).copyTo(part, overwrite = true) } catch (_: Throwable) { part.delete(); return }
        }
        // after a local copy have equals total and the loop is skipped; otherwise total stays -1,
        // meaning unknown, until a response reveals it.
        var have = part.length()
        var total = if (have > 0) have else -1L
        while (total < 0 || have < total) {
            if (s.id !in keeping.value) { part.delete(); return } // gone by now
            val c = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000; readTimeout = 30_000
                // pieces are requested in turn: bytes=0-4194303, then bytes=4194304-8388607, and
                // so on.
                setRequestProperty("Range", "bytes=$have-${have + PIECE - 1}")
            }
            try {
                if (c.responseCode !in 200..299) error(c.responseCode)
                // from "bytes 0-4194303/10000000" total is 10000000, and after the first piece
                // progress is 4194304/10000000, about 0.42.
                total = c.getHeaderField("Content-Range")?.substringAfter('/')?.toLongOrNull()
                    ?: if (c.responseCode == 200) c.contentLengthLong else -1L
                val got = c.inputStream.use { input -> FileOutputStream(part, true).use { input.copyTo(it) } }
                if (got <= 0) break
                have += got
                // a 200 reply carries the whole body, so there is no next range to ask for.
                if (c.responseCode == 200) break // server ignored the range: whole file already
            } finally {
                c.disconnect()
            }
            if (total > 0) keeping.update { if (s.id in it) it + (s.id to (have.toFloat() / total).coerceIn(0f, 1f)) else it }
        }
        if (part.length() <= 0) return
        Keep.replace(part, target)
        kept.update { it + s.id }
    }

    /**
     * ids leave keeping first, so a download in flight deletes its partial and stops at its next
     * check.
     */
    fun remove(ids: Collection<String>) {
        keeping.update { it - ids.toSet() }
        ids.forEach {
            File(dir, it).delete()
            File(dir, it + ".dl").delete()
            File(dir, it + ".json").delete()
        }
        kept.update { it - ids.toSet() }
    }

    // every kept song we can still describe: in the library when possible, else
    // from the metadata saved beside the file.
    fun songs(): List<Song> = kept.value.mapNotNull { id ->
        Library.song(id) ?: try {
            // the metadata written by fetch rebuilds the song when the library no longer has it;
            // an unreadable or missing file drops the song from the list.
            val s = songOf(JSONObject(File(dir, id + ".json").readText()))
            if (s.tube) YouTube.remember(s)
            s
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * counts only finished copies, not partial downloads or metadata.
     */
    fun bytes(): Long = dir.listFiles().orEmpty().filter { !it.name.endsWith(".dl") && !it.name.endsWith(".json") }.sumOf { it.length() }
}
