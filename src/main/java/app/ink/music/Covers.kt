/*
 * Finds album art for songs and keeps it at two levels: decoded Cover objects in an Lru keyed by
 * album id, and re-encoded bytes in a disk folder named by a hash of link and size. of() is the
 * main entry. It checks memory, the none set and a one-minute miss timer, then fetchOf tries
 * remote art for server, tube, episode or station tracks and then a lookup by album and artist.
 * Disk writes all go through one writer thread. warm, ahead and tidy run background prefetch and
 * cleanup, and accent colours come from a small square copy whose pixels are binned by hue.
 */
package app.ink.music

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import kotlinx.coroutines.delay
import androidx.compose.ui.graphics.Color
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import org.jaudiotagger.audio.AudioFileIO
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode
import org.jetbrains.skia.Surface
import org.json.JSONObject

/**
 * Album art: found, kept in memory and on disk, and read for accent colours.
 */
object Covers {

    /**
     * Each cover weighs its decoded RGBA bytes, width × height × 4, against the 128 * 1024 * 1024
     * figure passed in; a 640×640 cover counts 1,638,400.
     */
    internal val kept = Lru<String, Cover>(128 * 1024 * 1024) { it.image.width * it.image.height * 4 }
    /**
     * Only tube albums whose fetch failed and sharp: keys that failed are added here, and nothing
     * removes them, so they are not asked again in this process.
     */
    internal val none = Collections.synchronizedSet(HashSet<String>())
    /**
     * Time in ms of the last failed tube fetch per album; of() uses it to hold off a retry for a
     * minute.
     */
    internal val missed = ConcurrentHashMap<String, Long>()

    fun kept(album: String): Cover? = kept[album]
    /**
     * Entries are never removed, so this stays true after the minute has passed.
     */
    fun waiting(album: String) = missed.containsKey(album)

    /** At most four server covers are fetched at once. */
    private val asking = Semaphore(4)
    /** Albums whose kept cover is used whatever size is asked. */
    internal val whole = Collections.synchronizedSet(HashSet<String>())
    /** From this size on, a tube track asks for its sharp cover. */
    const val SHARP = 700
    /** Size fetched ahead for the album grid. */
    const val GRID = 400

    suspend fun of(song: Song, px: Int = 640): Cover? {
        // A large tube request tries the per-track sharp cover first; when that gives null the
        // album path below still runs.
        if (song.tube && px >= SHARP && !Local.on) sharp(song)?.let { return it }
        // A kept cover must be at least 90% of the asked width: px 640 accepts 576 wide or more.
        // Albums in whole take any kept size.
        kept[song.albumId]?.takeIf { it.image.width >= px * 9 / 10 || song.albumId in whole }?.let { return it }
        if (song.albumId in none) return null
        val asked = missed[song.albumId]
        /* A recent miss is not asked again within a minute. */
        if (asked != null && System.currentTimeMillis() - asked < 60_000L) return kept[song.albumId]
        /* Only server art that is not on disk yet waits for a permit. */
        if (!song.server || song.art == null || onDisk(song.art, px)) return fetchOf(song, px)
        // The permit is held through all of fetchOf, including decoding, so at most four such
        // fetches run together.
        return asking.withPermit { fetchOf(song, px) }
    }


    /**
     * Twenty seconds after the call, writes to disk the GRID-size cover of the first song of every
     * album that has server or tube art not yet on disk. Nothing is put in memory.
     */
    fun warm() {
        Thread({
            runCatching {
                Thread.sleep(20_000L)
                // Only each album's first song is used, standing for the album's cover.
                val ask = Library.albums.value.mapNotNull { it.songs.firstOrNull() }
                    .filter { it.art != null && (it.server || it.tube) && !onDisk(it.art, GRID) }
                if (ask.isEmpty()) return@runCatching
                Log.d("covers: fetching ${ask.size} ahead")
                // Two low-priority daemon threads do the fetching, and each pauses 150ms after
                // every cover.
                val pool = Executors.newFixedThreadPool(2) { Thread(it, "covers-ahead").apply { isDaemon = true; priority = Thread.MIN_PRIORITY } }
                ask.forEach { song -> pool.execute { runCatching {
                    val art = song.art ?: return@runCatching
                    // The check is repeated because another path may have written the file since
                    // the list was built.
                    if (onDisk(art, GRID)) return@runCatching
                    (if (song.server) Server.cover(art, GRID) else fetch(art, GRID))?.let { toDisk(art, GRID, it) }
                    Thread.sleep(150)
                } } }
                // shutdown lets the queued fetches finish; the warm thread returns without waiting
                // for them.
                pool.shutdown()
            }
        }, "covers-warm").apply { isDaemon = true; priority = Thread.MIN_PRIORITY; start() }
    }

    /** Fetches the grid covers of the library in the background. */
    fun ahead() {
        // Albums are fetched one after another on the IO dispatcher, without the semaphore used by
        // of(). Each call makes a new scope.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            for (album in Library.albums.value) {
                val song = album.songs.firstOrNull() ?: continue
                if (kept[song.albumId] == null && song.albumId !in none) fetchOf(song, GRID)
            }
        }
    }

    /** Fetches off the main thread; what is tried, in order, is in [fetchCover]. */
    private suspend fun fetchOf(given: Song, px: Int): Cover? = withContext(Dispatchers.IO) { fetchCover(given, px) }

    /** A tube track with a plain video thumbnail takes the studio cover found
     * for its title and artist, if there is one. */
    internal fun studio(song: Song): Song {
        val art = song.art ?: return song
        // Needs a tube track that is not a picture id, Local.on off, and art on the
        // video-thumbnail host pattern.
        if (song.tube && !face(song) && !Local.on && Regex("""^https?://i\d?\.ytimg\.com/vi(?:_webp)?/""").containsMatchIn(art)) {
            // A failed lookup keeps the original song.
            val book = runCatching { FoundCovers.song(File(Home.cache, "covers"), song.title, song.artist) }.getOrNull()
            // copy keeps the albumId, so the studio cover is cached under the same album key.
            if (book != null) return song.copy(art = book)
        }
        return song
    }

    /** The large cover of a tube track, kept under its own key. */
    private suspend fun sharp(song: Song): Cover? {
        // Keyed by track id, so each tube track of an album gets its own large cover.
        val key = "sharp:${song.id}"
        kept[key]?.let { return it }
        if (key in none) return null
        return withContext(Dispatchers.IO) {
            runCatching {
                val found = remote(song, SHARP) ?: return@runCatching null
                val sq = square(Image.makeFromEncoded(found), SHARP)
                val cover = Cover(sq.toComposeImageBitmap(), accentOf(sq))
                kept[key] = cover
                // After one success, of() accepts whatever is kept under the album id at any asked
                // size.
                whole.add(song.albumId)
                cover
            }.getOrNull().also { if (it == null) none.add(key) }
        }
    }

    /* Link to a track's cover: a tube or episode track's own art, else the
     * iTunes artwork at the asked size. Stations get none. */
    fun link(song: Song, px: Int = 512): String? {
        if ((song.tube || song.episode) && song.art?.startsWith("http") == true) return song.art
        if (song.station) return null
        /* The iTunes answer is kept per track, empty when there was none. */
        val sized = File(File(Home.cache, "covers"), "itunes-${song.id.removePrefix("y")}")
        val full = if (sized.exists()) sized.readText().takeIf { it.isNotEmpty() }
            else itunes(song).also { runCatching { sized.parentFile.mkdirs(); sized.writeText(it ?: "") } }
        // Only links from itunes() carry the 3000x3000bb marker; px 512 turns it into 512x512bb.
        return full?.replace("/3000x3000bb.", "/${px}x${px}bb.")
    }

    /* The full-size iTunes artwork of the track whose artist and title match. */
    internal fun itunes(song: Song): String? = runCatching {
        /* Only the first credited artist is searched. */
        val name = song.artist.substringBefore(", ")
        // Artist and title are searched together, and at most eight results are read.
        val term = URLEncoder.encode("$name ${song.title}", "UTF-8")
        val conn = URL("https://itunes.apple.com/search?term=$term&entity=song&limit=8").openConnection() as HttpURLConnection
        conn.connectTimeout = 5000
        conn.readTimeout = 8000
        val body = try {
            // A non-200 answer, a timeout or a parse error all give null, which link() stores as
            // an empty answer.
            if (conn.responseCode != 200) return@runCatching null
            conn.inputStream.bufferedReader().readText()
        } finally { conn.disconnect() }
        // The first result wins when its plain artist contains, or is contained in, the plain
        // searched artist and its plain title equals the song's.
        JSONObject(body).optJSONArray("results")?.let { r -> (0 until r.length()).map { r.getJSONObject(it) } }
            ?.firstOrNull {
                val artist = plain(it.optString("artistName"))
                artist.isNotEmpty() && (artist.contains(plain(name)) || plain(name).contains(artist))
                    && plain(it.optString("trackName")) == plain(song.title)
            }?.optString("artworkUrl100")?.takeIf { it.isNotEmpty() }
            ?.replace(Regex("""/\d+x\d+[a-z-]*\.(jpg|png)$"""), "/3000x3000bb.$1")
    }.getOrNull()

    /** Bytes of a server, tube, episode or station cover, from disk or fetched. */
    internal fun remote(song: Song, px: Int): ByteArray? {
        val art = song.art ?: return null
        // Local tracks, and stations whose art is not http, give null here and are left to other
        // paths.
        if (!song.server && !song.tube && !song.episode && !(song.station && art.startsWith("http"))) return null
        fromDisk(art, px)?.let { return it }
        val bytes = try {
            (if (song.server) Server.cover(art, px) else fetch(art, px))?.also { toDisk(art, px, it) }
        } catch (busy: Server.Busy) {
            anyOnDisk(art, px) ?: throw busy
        }
        /* Nothing fetched: any other size already on disk will do. */
        return bytes ?: anyOnDisk(art, px)
    }

    /**
     * The fixed sizes other than px are tried nearest first, and ties keep list order. For px 500
     * the order is 480, 400, 600, 640, 320 and so on.
     */
    private fun anyOnDisk(art: String, px: Int): ByteArray? =
        (listOf(640, 800, 480, 400, 600, 1200, 320, 300, 720, 240, 200, 160) - px).sortedBy { abs(it - px) }.firstNotNullOfOrNull { fromDisk(art, it) }

    internal fun fetch(url: String, px: Int): ByteArray? {
        /* YouTube thumbnails try the larger sizes first; Google-hosted art is
         * asked at the wanted size before the original link. */
        val ids = Regex("""^https?://i\d?\.ytimg\.com/vi(?:_webp)?/([^/]+)/""").find(url)?.groupValues
        val tries = when {
            // For a thumbnail the video id comes from the path and is tried as maxresdefault, then
            // hq720, then the given link. For Google-hosted art, =w120-h120 becomes =w400-h400
            // when px is 400.
            ids != null -> listOf("https://i.ytimg.com/vi/${ids[1]}/maxresdefault.jpg", "https://i.ytimg.com/vi/${ids[1]}/hq720.jpg", url)
            "googleusercontent.com" in url && Regex("=w\\d+-h\\d+").containsMatchIn(url) -> listOf(url.replace(Regex("=w\\d+-h\\d+"), "=w$px-h$px"), url)
            else -> listOf(url)
        }
        // An exception or a non-200 answer moves on to the next try.
        for (u in tries) runCatching {
            val conn = URL(u).openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = 10000
                conn.readTimeout = 15000
                // return@fetch leaves fetch directly from inside the inline runCatching; the
                // finally still disconnects.
                if (conn.responseCode == 200) return@fetch conn.inputStream.use { it.readBytes() }
            } finally { conn.disconnect() }
        }
        return null
    }

    /** A cover looked up by album (or title) and artist, for tracks that
     * carry no art of their own. */
    internal fun found(song: Song, px: Int): ByteArray? {
        if (song.artist.isBlank() || song.artist == "unknown") return null
        // A track with no album falls back to its title.
        val record = song.album.ifBlank { song.title }
        val artist = (song.albumArtist.ifBlank { song.artist }).substringBefore(", ")
        // The callback gets (a, by) and passes them to tubeArt in reverse order. runBlocking
        // makes the suspend lookup synchronous on this thread.
        val url = FoundCovers.link(File(Home.cache, "covers"), record, artist) { a, by -> runBlocking { tubeArt(by, a) } } ?: return null
        // Found covers are cached under the resolved link, not under the song's art.
        fromDisk(url, px)?.let { return it }
        val bytes = fetch(url, px) ?: return null
        toDisk(url, px, bytes)
        return bytes
    }

    /* Ids of pictures rather than videos. */
    internal fun face(song: Song) = song.id.startsWith("yface:") || song.id.startsWith("yphoto:")

    /* The video's own thumbnail. */
    internal fun frame(song: Song, px: Int): ByteArray? {
        // The leading y is dropped to form the id used in the thumbnail path.
        val id = song.id.removePrefix("y")
        val url = "https://i.ytimg.com/vi/$id/hqdefault.jpg"
        fromDisk(url, px)?.let { return it }
        return fetch(url, px)?.also { toDisk(url, px, it) }
    }

    /** Cache file named by the SHA-1 of the art link and size. */
    private fun diskFile(art: String, px: Int): File {
        // The same link at different sizes hashes to different files, so link|400 and link|640 are
        // cached apart.
        val digest = MessageDigest.getInstance("SHA-1").digest("$art|$px".toByteArray())
        val key = digest.joinToString("") { "%02x".format(it) }
        return File(File(Home.cache, "covers"), key)
    }
    internal fun onDisk(art: String, px: Int) = diskFile(art, px).exists()
    internal fun fromDisk(art: String, px: Int): ByteArray? {
        val f = diskFile(art, px)
        if (!f.exists()) return null
        // Touching the file on every read keeps cleanUp, which goes by lastModified, away from
        // covers still in use.
        f.setLastModified(System.currentTimeMillis())
        return f.readBytes()
    }
    /* Writes go through one thread, via a temporary file that replaces the target. */
    internal fun toDisk(art: String, px: Int, bytes: ByteArray) = writing.execute { runCatching {
        val f = diskFile(art, px)
        f.parentFile.mkdirs()
        // The final name is only touched by Keep.replace after the .part file is fully written.
        File("${f.path}.part").apply { writeBytes(smaller(bytes, px)); Keep.replace(this, f) }
    } }
    /**
     * A single thread keeps the writes in order.
     */
    private val writing = Executors.newSingleThreadExecutor { Thread(it, "covers-write").apply { isDaemon = true; priority = Thread.MIN_PRIORITY } }
    /** Scales wide or heavy art down to the asked size (300 to 1600px) and
     * stores it as WebP; the original bytes stay when that fails. */
    private fun smaller(bytes: ByteArray, px: Int): ByteArray = runCatching {
        // Zero or less means the 1600 cap alone. Otherwise px 64 caps at 300, px 640 at 640 and px
        // 2000 at 1600.
        val cap = if (px <= 0) 1600 else max(px, 300).coerceAtMost(1600)
        val img = Image.makeFromEncoded(bytes)
        // Images within the cap and under 400,000 bytes pass through unchanged, keeping their
        // fetched format.
        if (img.width <= cap && bytes.size < 400_000) return@runCatching bytes
        val w = img.width.coerceAtMost(cap)
        // The height keeps the aspect ratio and is computed in Long; 1920×1080 at cap 640 gives
        // 640×360.
        val h = (img.height.toLong() * w / img.width).toInt().coerceAtLeast(1)
        val surface = Surface.makeRasterN32Premul(w, h)
        surface.canvas.drawImageRect(img, Rect.makeWH(img.width.toFloat(), img.height.toFloat()),
            Rect.makeWH(w.toFloat(), h.toFloat()), SamplingMode.MITCHELL, null, true)
        surface.makeImageSnapshot().encodeToData(EncodedImageFormat.WEBP, 86)?.bytes ?: bytes
    }.getOrDefault(bytes)
    private val folder get() = File(Home.cache, "covers")
    /**
     * Sums the file sizes in the folder, 0 when the folder can't be listed.
     */
    fun room() = folder.listFiles()?.sumOf { it.length() } ?: 0L

    /** Deletes cached covers untouched for [days]; the iTunes and found
     * lookups stay. Returns the bytes freed. */
    fun cleanUp(days: Int = 30): Long {
        // The Long literal makes the product Long; 30 days is 2,592,000,000 ms.
        val old = System.currentTimeMillis() - days * 86_400_000L
        var freed = 0L
        // Lookup answer files are kept however old, so their searches are not repeated.
        folder.listFiles()?.filter { it.isFile && it.lastModified() < old
            && !it.name.startsWith("itunes-") && !it.name.startsWith("found-") }
            ?.forEach { val len = it.length(); if (it.delete()) freed += len }
        return freed
    }

    /** A minute after start, trims the cache when it holds more than 400MB. */
    fun tidy(): Thread = Thread({ runCatching {
        Thread.sleep(60_000L)
        // 400L shl 20 is 419,430,400 bytes; cleanUp then uses its 30-day default.
        if (room() > 400L shl 20) cleanUp()
    } }, "covers-tidy").apply { isDaemon = true; start() }

    /**
     * Reads only the track's own file or folder, never the network. It returns a centre square of
     * at most 600px as JPEG at quality 88, or null when there is no picture or it won't decode.
     */
    fun jpeg(song: Song): ByteArray? {
        val bytes = picture(File(song.path)) ?: return null
        val img = runCatching { Image.makeFromEncoded(bytes) }.getOrNull() ?: return null
        return square(img, 600).encodeToData(EncodedImageFormat.JPEG, 88)?.bytes
    }

    /** The accent of a song's cover: the kept one's, else read from a 64px copy. */
    fun accentOf(song: Song): Color? {
        kept[song.albumId]?.let { return it.accent }
        // remote gives null for local tracks, and exceptions such as Server.Busy count as no
        // bytes. Only non-server, non-tube, non-episode tracks then read their own file.
        val bytes = runCatching { remote(song, 64) }.getOrNull()
            ?: if (song.server || song.tube || song.episode) null else picture(File(song.path))
        val img = bytes?.let { runCatching { Image.makeFromEncoded(it) }.getOrNull() } ?: return null
        // The 64px square keeps the 48×48 sampling cheap.
        return accentOf(square(img, 64))
    }

    /** Embedded picture first, an image in the track's folder second. */
    internal fun picture(f: File): ByteArray? {
        // A failure in AudioFileIO is swallowed, and Tags.read is tried next.
        val tag = runCatching { AudioFileIO.read(f).tag?.firstArtwork?.binaryData }.getOrNull()
        if (tag != null) return tag
        Tags.read(f)?.picture?.let { return it }
        val books = f.parentFile?.listFiles()
            ?.filter { it.extension.lowercase() in setOf("jpg", "jpeg", "png") } ?: return null
        /* Images named like covers come first. */
        val rank = beside.withIndex().associate { (i, w) -> w to i }
        return books.minByOrNull { rank[it.nameWithoutExtension.lowercase()] ?: 99 }?.readBytes()
    }

    private val beside = listOf("cover", "folder", "front", "album", "artwork")

    /** Centre square of the image, scaled down to at most [px]. */
    internal fun square(img: Image, px: Int): Image {
        val side = minOf(img.width, img.height)
        val out = minOf(side, px)
        val canvas = Surface.makeRasterN32Premul(out, out)
        // For 800×600 the side is 600, cropped from x 100, y 0. The output is min(600, px), so
        // images are never scaled up.
        val crop = Rect.makeXYWH((img.width - side) / 2f, (img.height - side) / 2f, side.toFloat(), side.toFloat())
        canvas.canvas.drawImageRect(img, crop, Rect.makeWH(out.toFloat(), out.toFloat()),
            SamplingMode.CATMULL_ROM, Paint(), true)
        return canvas.makeImageSnapshot()
    }


    /** The dominant hue among the image's saturated pixels, or Ink when
     * there is too little colour. */
    fun accentOf(img: Image): Color {
        // The image is drawn into a 48×48 RGBA bitmap of 2304 pixels, and each pixel falls into
        // one of twelve 30° hue bins.
        val n = 48
        val bmp = Bitmap()
        bmp.allocPixels(ImageInfo(n, n, ColorType.RGBA_8888, ColorAlphaType.UNPREMUL))
        val canvas = Surface.makeRaster(bmp.imageInfo)
        canvas.canvas.drawImageRect(img, Rect.makeWH(n.toFloat(), n.toFloat()))
        canvas.readPixels(bmp, 0, 0)
        val px = bmp.readPixels() ?: return Ink.ink
        val weight = FloatArray(12); val hue = FloatArray(12); val sat = FloatArray(12); val lum = FloatArray(12)
        for (i in 0 until n * n) {
            val r = (px[i * 4].toInt() and 0xff) / 255f
            val g = (px[i * 4 + 1].toInt() and 0xff) / 255f
            val b = (px[i * 4 + 2].toInt() and 0xff) / 255f
            val (h, s, l) = hsl(r, g, b)
            // Greys, near-black and near-white pixels are skipped.
            if (s < 0.25f || l < 0.15f || l > 0.88f) continue
            val bin = (h / 30).toInt().coerceIn(0, 11)
            val w = s * (1f - abs(l - 0.5f)) // vivid and midtone count most
            // Hue, saturation and lightness are summed with weights, so dividing by weight later
            // gives weighted means.
            weight[bin] += w; hue[bin] += h * w; sat[bin] += s * w; lum[bin] += l * w
        }
        // weight always has twelve entries, so the !! cannot fail.
        val best = weight.indices.maxByOrNull { weight[it] }!!
        // The winning bin needs weight of at least 2% of the pixel count, 46.08 for 2304 pixels,
        // or Ink.ink is used.
        if (weight[best] < n * n * 0.02f) return Ink.ink
        val saturation = sat[best] / weight[best]
        if (saturation < 0.12f) return Ink.ink
        // Lightness is held between 0.52 and 0.72, so a bin averaging 0.3 gives 0.52.
        return Color.hsl(hue[best] / weight[best], saturation.coerceIn(0f, 1f), (lum[best] / weight[best]).coerceIn(0.52f, 0.72f))
    }

    private fun hsl(r: Float, g: Float, b: Float): Triple<Float, Float, Float> {
        val max = max(r, max(g, b)); val min = min(r, min(g, b))
        val l = (max + min) / 2
        if (max == min) return Triple(0f, 0f, l)
        val d = max - min
        val s = if (l > 0.5f) d / (2 - max - min) else d / (max + min)
        // h runs from 0 to 360. Pure red (1, 0, 0) gives h 0, s 1 and l 0.5, and when r and g tie
        // for the max, the r branch is taken.
        val h = when (max) { r -> (g - b) / d + (if (g < b) 6f else 0f); g -> (b - r) / d + 2f; else -> (r - g) / d + 4f } * 60
        return Triple(h, s, l)
    }

    /**
     * Lowercases the text, drops bracketed parts with the spaces before them, and keeps only
     * letters and digits: "Blue Sky (Live Edit)" becomes "bluesky".
     */
    private fun plain(s: String) = s.lowercase().replace(Regex("""\s*[(\[].*?[)\]]"""), "").filter { it.isLetterOrDigit() }
}

/*
 * Gives a composable the cached cover at once, then upgrades it in a coroutine that restarts
 * whenever the album or size changes.
 */
// The cover of a song's album: the one kept in memory at once, then loaded until it's at
// least nine tenths of [px] wide; while the cover is still awaited, asked again every 61s.
@Composable
fun rememberCover(song: Song?, px: Int = 640): Cover? =
    produceState(song?.let { Covers.kept(it.albumId) }, song?.albumId, px) {
        value = song?.let { Covers.kept(it.albumId) }
        // With px 640 the loop runs until the width is at least 576.
        while (song != null && (value?.image?.width ?: 0) < px * 9 / 10) {
            // A failed load keeps the cover already shown.
            value = Covers.of(song, px) ?: value
            if (!Covers.waiting(song.albumId)) break
            delay(61_000)
        }
    }.value
