/*
 * Turns a video id into a local .m4a file. On a cache hit the file is returned at once and its
 * timestamp is bumped. Otherwise the link from YouTube.stream is downloaded whole, passed through
 * Unfragment.plain, written to a .part file and moved into place with Keep.replace. A per-video
 * lock object in making serialises work on one video, while different videos can proceed in
 * parallel. File modification times serve as the recency order for pruning.
 */
package app.ink.music

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

/* Fetches YouTube audio streams in full, strips fragmentation with
 * Unfragment and caches the result as an .m4a file in the speaker
 * cache directory. */

object Plain {
    private val dir get() = File(Home.cache, "speaker").also { it.mkdirs() }
    private val making = ConcurrentHashMap<String, Any>()

    /* Warm the speaker file ahead of playback on a background thread. */
    fun prepare(s: Song) {
        if (!s.tube) return
        // Any failure is swallowed. The leading y is removed here, and of adds it back when asking
        // for the stream.
        Thread({ runCatching { of(s.id.removePrefix("y")) } }, "plain ahead")
            .apply { isDaemon = true }.start()
    }

    fun of(video: String): File? {
        val out = File(dir, "$video.m4a")
        // Touching the modification time marks the file as recently used, so pruning keeps it.
        if (out.length() > 0) { out.setLastModified(System.currentTimeMillis()); return out }
        /* One fetch per video at a time; concurrent callers wait and then
         * share the winner's file. */
        val gate = making.getOrPut(video) { Object() }
        synchronized(gate) {
            // This is checked again inside the lock, so a caller that waited finds the winner's
            // file and skips the fetch.
            if (out.length() > 0) return out
            val t0 = System.currentTimeMillis()
            try {
                val raw = YouTube.stream("y$video", forSpeaker = true) ?: return null
                /* Unless the link already carries a range, request the whole
                 * stream as one explicit byte range based on its clen. */
                val url = if (raw.contains("range=")) raw
                    else Regex("[?&]clen=(\\d+)").find(raw)?.groupValues?.get(1)?.toLongOrNull()
                        ?.let { "$raw&range=0-${it - 1}" } ?: raw
                // For example, clen=5000 adds range=0-4999 to the link. A link without clen is
                // used unchanged.
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10_000; readTimeout = 20_000
                }
                if (conn.responseCode !in 200..299) return null
                val whole = conn.inputStream.use { it.readBytes() }
                // If Unfragment.plain returns null, the downloaded bytes are stored as they are.
                val plain = Unfragment.plain(whole) ?: whole
                /* write to a temporary file, then move it into place */
                val tmp = File(dir, "$video.part")
                tmp.writeBytes(plain)
                if (!Keep.replace(tmp, out)) { tmp.delete(); return null }
                Log.d("plain $video: ${out.length() / 1024} kB in ${System.currentTimeMillis() - t0} ms")
            } catch (e: Exception) {
                // Deleting out keeps an empty file from being treated as a cache hit later.
                Log.d("plain $video: $e"); out.delete(); return null
            }
            /* keep only the 12 most recently used files */
            dir.listFiles { f -> f.name.endsWith(".m4a") }
                ?.sortedByDescending { it.lastModified() }
                ?.drop(12)?.forEach { it.delete() }
            // An empty or missing file gives null rather than a useless path.
            return out.takeIf { it.length() > 0 }
        }
    }
}
