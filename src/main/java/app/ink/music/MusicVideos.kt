/*
 * Builds a shelf of recent music videos for the artists you follow and play most, and serves
 * per-artist video lists and thumbnails. start loads the saved JSON through read, then runs find
 * when the save is missing or stale. Both find and of resolve channels through channelsFor, pull
 * uploads, filter them and turn them into Clip values with clip. The channels map is shared by all
 * of these and is saved with the clips by write, so channel lookups survive restarts. Thumbnails
 * go through frame, which downloads, trims dark borders and keeps results in a byte-bounded cache.
 */
package app.ink.music

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.firstOrNull
import org.json.JSONArray
import org.json.JSONObject

/** Music videos shelf.
 *
 *  For the artists you follow and play most: find their channels, remember
 *  them, and show what they uploaded lately. The shelf and the channels are
 *  saved to a file and refreshed when that is older than twenty hours. */
object MusicVideos {

    /**
     * at is an epoch-millisecond time estimated from the upload's age in whole days, so it is only
     * as precise as a day.
     */
    data class Clip(val id: String, val title: String, val artist: String, val at: Long)

    private val _clips = MutableStateFlow<List<Clip>>(emptyList())
    val clips: StateFlow<List<Clip>> = _clips

    private val file = File(Home.cache, "videos.json")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Set before the launch, so a second call made while loading is still running also returns at
     * once.
     */
    @Volatile private var started = false

    /** channels per lowercased artist name, with the time they were looked up */
    private val channels = ConcurrentHashMap<String, Pair<List<TubeVideos.Channel>, Long>>()

    // Clips per lowercased artist name, once a channel for it was found.
    private val byArtist = ConcurrentHashMap<String, List<Clip>>()

    /** The videos of one artist's channels, newest first, at most twelve. */
    suspend fun of(name: String, browseId: String = ""): List<Clip> = withContext(Dispatchers.IO) {
        // A stored list, even an empty one, skips all network work. Lists are only stored when
        // channels were found, so a channel-less artist is asked again on each call, cheaply
        // through channelsFor's remembered empty list.
        byArtist[name.lowercase()]?.let { return@withContext it }
        val now = System.currentTimeMillis()
        val theirs = channelsFor(name, browseId, now)
        // Sorting by days ascending is what puts the newest first. Deduplicating before the cut
        // means a video shared by two channels takes one of the twelve slots.
        val found = theirs.flatMap { c ->
            TubeVideos.uploads(c.id)
                .filter { TubeVideos.isVideo(it, name, c) }
        }.distinctBy { it.id }.sortedBy { it.days }.take(12)
            .map { clip(it, name, now) }
        // Only remember the answer once a channel was found.
        if (theirs.isNotEmpty()) byArtist[name.lowercase()] = found
        found
    }

    /** The channels of a name. A found list is kept; an empty one is looked up
     *  again after a week. */
    private suspend fun channelsFor(name: String, browseId: String, now: Long): List<TubeVideos.Channel> {
        val c = channels[name.lowercase()]
        // Example: an empty list looked up 3 days ago is returned as is; one looked up 8 days ago
        // falls through to a new lookup. A non-empty list is never looked up again.
        if (c != null && (c.first.isNotEmpty() || now - c.second < 604_800_000L)) return c.first
        val id = when {
            // An id starting with "UC" is taken as a channel id. Otherwise the first non-null
            // artist from Artists.of is used; a 10-second timeout gives an empty id.
            browseId.startsWith("UC") -> browseId
            else -> withTimeoutOrNull(10_000) { Artists.of(name, "").firstOrNull { it != null } }?.id.orEmpty()
        }
        val found = if (id.startsWith("UC")) TubeVideos.channelsOf(name, id) else emptyList()
        // Empty results are stored too, with this time, which is what starts the week-long wait.
        channels[name.lowercase()] = found to now
        return found
    }

    /**
     * Example: with days = 3, at is now minus 259_200_000 ms.
     */
    private fun clip(u: TubeVideos.Upload, name: String, now: Long) = Clip(
        u.id,
        // Tidy the title and drop the quotes around it; keep the raw title if
        // nothing is left.
        Pipe.tidy(u.title, name).component1().trim().removeSurrounding("\"").removeSurrounding("“", "”")
            .ifEmpty { u.title },
        name, now - u.days * 86_400_000L,
    )

    fun start() {
        if (Local.on || started) return
        started = true
        scope.launch {
            // A missing or unparsable file gives null, which skips read and forces a fresh find.
            val cached = runCatching { JSONObject(file.readText()) }.getOrNull()
            cached?.let(::read)
            // Look again when nothing is saved or it is older than twenty hours.
            if (cached == null || System.currentTimeMillis() - cached.optLong("at") >
                72_000_000L) find()
        }
    }

    /** "3 days ago" */
    fun ago(at: Long): String {
        // Whole days, rounded down. Examples: 10 days gives "a week ago", 45 gives "6 weeks ago",
        // 100 gives "3 months ago", 800 gives "2 years ago".
        val d = ((System.currentTimeMillis() - at) / 86_400_000L).toInt()
        return when {
            d < 1 -> "today"
            d == 1 -> "yesterday"
            d < 7 -> "$d days ago"
            d < 14 -> "a week ago"
            d < 60 -> "${d / 7} weeks ago"
            d < 365 -> "${d / 30} months ago"
            d < 730 -> "a year ago"
            else -> "${d / 365} years ago"
        }
    }

    // The names to look for: what you follow, and what you keep playing.
    private fun artists(): List<String> {
        // 7_776_000_000 ms is 90 days.
        val since = System.currentTimeMillis() - 7_776_000_000L
        // Only the first name of a credit such as "A, B" counts. Artists are ranked by how many
        // plays they have in the window.
        val played = History.read().filter { it.at >= since && it.artist.isNotBlank() }
            .groupingBy { it.artist.substringBefore(", ").trim() }.eachCount()
            .filterKeys { it != "unknown" && !it.equals("various artists", true) }
            .entries.sortedByDescending { it.value }.map { it.key }
        // Follows come first, then played artists by count. Dedup is case-insensitive and keeps
        // the first spelling; the list is capped at 30.
        return (Follows.all.value.map { it.name } + played)
            .distinctBy { it.lowercase() }.take(30)
    }

    private suspend fun find() {
        val now = System.currentTimeMillis()
        val out = mutableListOf<Clip>()
        for (name in artists()) {
            // Returning here leaves both the shelf and the file as they were.
            if (!scope.isActive) return
            val chans = channelsFor(name, "", now)
            val vids = chans.flatMap { c ->
                TubeVideos.uploads(c.id)
                    .filter { it.days <= 35 && TubeVideos.isVideo(it, name, c) }
            }.distinctBy { it.id }.sortedBy { it.days }
            // At most two clips per artist, the newest, so one prolific artist can't fill the
            // shelf.
            out += vids.take(2).map { clip(it, name, now) }
            Log.d("videos: $name, ${chans.joinToString { it.name }}: ${vids.size}")
        }
        // The newest sixteen, with one artist's clips kept apart.
        val c = Curation.apart(
            out.distinctBy { it.id }.sortedByDescending { it.at }.take(16),
        ) { it.artist.lowercase() }
        _clips.value = c
        // A failed write is ignored; the new shelf is still shown, and the next start will look
        // again.
        runCatching { Home.write(file, write(now, c).toString()) }
    }

    private fun read(o: JSONObject) {
        // Saved clips are deduplicated and spread with Curation.apart again, as find does before
        // saving.
        _clips.value = (o.optJSONArray("clips")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty())
            .map { Clip(it.getString("id"), it.getString("title"), it.getString("artist"), it.getLong("when")) }
            .let { Curation.apart(it.distinctBy { c -> c.id }) { c -> c.artist.lowercase() } }
        val cc = o.optJSONObject("channels")
        cc?.keys()?.forEach { name ->
            val e = cc.getJSONObject(name)
            // Channel entries keep their saved lookup times, so the week rule in channelsFor
            // carries across restarts.
            channels[name] = (e.optJSONArray("list")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty())
                .map { TubeVideos.Channel(it.getString("id"), it.optString("name"), it.optBoolean("own")) } to e.optLong("at")
        }
    }

    /**
     * The same shape read expects: "at" for the save time, clips with "when" holding Clip.at, and
     * channels keyed by lowercased name.
     */
    private fun write(now: Long, clips: List<Clip>) = JSONObject().put("at", now)
        .put("clips", JSONArray(clips.map {
            JSONObject().put("id", it.id).put("title", it.title)
                .put("artist", it.artist).put("when", it.at)
        }))
        .put("channels", JSONObject().apply {
            for ((name, e) in channels) put(name, JSONObject().put("at", e.second)
                .put("list", JSONArray(e.first.map { c ->
                    JSONObject().put("id", c.id).put("name", c.name).put("own", c.own)
                })))
        })

    /** A video's still frame and the colour taken from it. */
    class Frame(val image: ImageBitmap, val accent: Color)

    /** Frames by video id, sized by their pixels. */
    private val frames = Lru<String, Frame>(64 shl 20) { it.image.width * it.image.height * 4 }

    /** A video's thumbnail, trimmed of dark borders, and the colour to wash
     *  the page with; null when none can be loaded. */
    suspend fun frame(id: String): Frame? = frames[id] ?: withContext(Dispatchers.IO) {
        // The larger size is tried first. A non-200 response or any exception moves on to the next
        // size; if both fail, the result is null.
        val bytes = listOf("hq720", "mqdefault").firstNotNullOfOrNull {
            runCatching {
                val k = URL("https://i.ytimg.com/vi/$id/$it.jpg")
                    .openConnection() as HttpURLConnection
                k.connectTimeout = 8_000; k.readTimeout = 12_000
                try { if (k.responseCode == 200) k.inputStream.use(java.io.InputStream::readBytes) else null }
                finally { k.disconnect() }
            }.getOrNull()
        } ?: return@withContext null
        // Undecodable bytes also give null.
        val img = runCatching { trim(org.jetbrains.skia.Image.makeFromEncoded(bytes)) }
            .getOrNull() ?: return@withContext null
        val f = Frame(img.toComposeImageBitmap(), Covers.accentOf(img))
        // Only successful frames are cached, so a failed id is tried again on the next call.
        frames.put(id, f)
        f
    }

    private fun isDark(b: org.jetbrains.skia.Bitmap, x: Int, y: Int): Boolean {
        val c = b.getColor(x, y)
        // Alpha is ignored. Example: (20, 20, 19) sums to 59 and counts as dark.
        return ((c shr 16) and 0xff) + ((c shr 8) and 0xff) + (c and 0xff) < 60
    }

    private fun isRowDark(b: org.jetbrains.skia.Bitmap, y: Int): Boolean {
        // Only every eighth pixel is sampled. The row counts as dark only if every sampled pixel
        // is dark.
        for (x in 0 until b.width step 8) if (!isDark(b, x, y)) return false
        return true
    }

    private fun isColumnDark(b: org.jetbrains.skia.Bitmap, x: Int): Boolean {
        for (y in 0 until b.height step 8) if (!isDark(b, x, y)) return false
        return true
    }

    private fun trim(img: org.jetbrains.skia.Image): org.jetbrains.skia.Image {
        val b = org.jetbrains.skia.Bitmap.makeFromImage(img)
        var t = 0; var bo = b.height - 1; var l = 0; var r = b.width - 1
        // Shave dark rows and columns off each edge, at most a third from each side.
        while (t < b.height / 3 && isRowDark(b, t)) t++
        while (bo > b.height * 2 / 3 && isRowDark(b, bo)) bo--
        while (l < b.width / 3 && isColumnDark(b, l)) l++
        while (r > b.width * 2 / 3 && isColumnDark(b, r)) r--
        if (t == 0 && l == 0 && bo == b.height - 1 && r == b.width - 1) return img
        val out = org.jetbrains.skia.Bitmap()
        // IRect right and bottom are exclusive, hence the +1. If the subset cannot be taken, the
        // untrimmed image is returned.
        if (!b.extractSubset(out, org.jetbrains.skia.IRect.makeLTRB(l, t, r + 1, bo + 1))) return img
        return org.jetbrains.skia.Image.makeFromBitmap(out)
    }

    /** The stream of a video, or null when its info cannot be read. */
    fun stream(id: String): Pair<String, String>? = Pipe.streamInfo(id)?.let { Pipe.video(it) }
}
