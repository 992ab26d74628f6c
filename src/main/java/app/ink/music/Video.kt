/*
 * Plays a video by pairing an Mpv player, configured for API rendering with software decoding,
 * with an mpv software render context created once in init. A daemon thread then loops: it drains
 * player events, asks the context whether a new frame is due, renders it into one of three
 * rotating Skia bitmaps, and publishes that bitmap through a StateFlow. The control methods set
 * player properties or send async commands and do not touch the render thread. close clears the
 * loop flag, then a shared executor waits for the loop before freeing the context and only then
 * the player.
 */
package app.ink.music

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import com.sun.jna.Memory
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference
import java.net.URI
import java.net.URL
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Plays a video through mpv's software renderer, drawing each decoded frame into a
 * bitmap and publishing it as an [ImageBitmap].
 */
class Video(
    url: String,
    private val wide: Int,
    private val high: Int = wide,
    // crop the picture to fill the frame (panscan) rather than letterboxing it
    fill: Boolean = false,
    // null plays the video muted and looping
    private val sound: Sound? = null,
) {
    /**
     * Audio settings: an optional separate audio track, the volume and the output device.
     */
    class Sound(val audio: String?, val volume: Int, val device: String)
    /**
     * Maps joined with + let later keys win. With no Sound the video has no audio track, is muted
     * and loops forever. Otherwise volume is capped at 100, and the ink.ao system property, when
     * set, chooses the audio output.
     */
    private val mpv = Mpv(
        mapOf(
            "vo" to "libmpv",          // render through the API, not a window
            "hwdec" to "no",           // software decoding
            "terminal" to "no",
            "config" to "no",
            "load-scripts" to "no",
            "ytdl" to "no",
            "osc" to "no",
            "input-default-bindings" to "no",
            "keep-open" to "yes",
        ) + (if (sound == null) mapOf(
            "aid" to "no",
            "mute" to "yes",
            "loop-file" to "inf",
        )
        else mapOf(
            "volume" to sound.volume.toString(),
            "volume-max" to "100",
            "audio-device" to sound.device,
            "cache" to "yes",
            "audio-client-name" to "ink music",
            "media-controls" to "no",
            "input-media-keys" to "no",
        ) + listOfNotNull(System.getProperty("ink.ao")?.let { "ao" to it })  // optional audio output override
        ) + (if (fill) mapOf("panscan" to "1.0") else emptyMap())
    )
    /**
     * Bitmaps mpv renders into in turn, so the one last handed to Compose isn't the one
     * being overwritten.
     */
    private val frames = List(3) {
        Bitmap().apply {
            // RGB_888X stores four bytes per pixel with the last one unused, which matches the
            // "rgb0" format given to mpv in run. A 640-wide bitmap therefore has rowBytes of at
            // least 2560.
            allocPixels(ImageInfo(wide, high, ColorType.RGB_888X, ColorAlphaType.OPAQUE))
        }
    }

    /**
     * The most recently rendered frame, or null until the first has been drawn.
     */
    private val _frame = MutableStateFlow<ImageBitmap?>(null)
    /**
     * Because only three bitmaps rotate, a published bitmap gets drawn over again three successful
     * renders later.
     */
    val frame: StateFlow<ImageBitmap?> = _frame
    /**
     * Volatile so the render thread sees the false written by close.
     */
    @Volatile private var alive = true
    private val thread: Thread
    private val ctx: Pointer

    companion object {
        // render parameter types passed to mpv
        private const val API_TYPE = 1
        private const val SW_SIZE = 17
        private const val SW_FORMAT = 18
        private const val SW_STRIDE = 19
        private const val SW_POINTER = 20

        /**
         * Shared by every Video. Its single daemon thread runs teardowns one at a time and never
         * keeps the JVM alive.
         */
        private val closing: ExecutorService = Executors.newSingleThreadExecutor {
            Thread(it, "ink-video-close").apply { isDaemon = true }
        }

        /**
         * Picks from an HLS master playlist the narrowest H.264 stream at least [side]
         * pixels wide, else the widest one; falls back to [master] itself on any failure.
         */
        fun pick(master: String, side: Int): String = runCatching {
            // For example, with avc1 rungs 640, 1280 and 1920 wide, a side of 1000 picks 1280 and
            // a side of 2500 picks 1920. No usable rungs gives null, and a read or parse error is
            // caught, so both fall back to master.
            val lines = URL(master).readText().lines()
            val rungs = lines.withIndex()
                .filter { it.value.startsWith("#EXT-X-STREAM-INF") && it.value.contains("avc1") }
                .mapNotNull { (i, info) ->
                    val wide = Regex("RESOLUTION=(\\d+)x").find(info)?.groupValues?.get(1)?.toInt()
                        ?: return@mapNotNull null
                    // the stream's URI is the line following its info tag
                    val stream = lines.getOrNull(i + 1)?.trim()?.takeIf { it.isNotEmpty() && !it.startsWith("#") }
                        ?: return@mapNotNull null
                    // Relative stream paths are resolved against the master playlist's URL.
                    wide to URI(master).resolve(stream).toString()
                }
                .sortedBy { it.first }
            (rungs.firstOrNull { it.first >= side } ?: rungs.lastOrNull())?.second
        }.getOrNull() ?: master
    }

    init {
        // Memory(8) holds "sw" as a NUL-terminated C string. Cleared 48-byte params give one
        // 16-byte API entry, and the zeroed bytes after it end the list. If creation fails, check
        // throws, so the constructor fails before loadfile or the thread starts.
        ctx = Memory(8).also { it.setString(0, "sw") }.let { api ->
            // render parameter list: the API type entry followed by a zeroed terminator
            val params = Memory(48).apply {
                clear()
                setInt(0, API_TYPE)
                setPointer(8, api)
            }
            val out = PointerByReference()
            check(mpv.api.mpv_render_context_create(out, mpv.h, params) >= 0) { "mpv's renderer wouldn't start" }
            out.value
        }
        // Async, so the constructor returns without waiting for the file to open.
        mpv.commandAsync("loadfile", url)
        thread = Thread({ run() }, "ink-video").apply { isDaemon = true; start() }
    }

    private fun run() {
        val size = Memory(8).also { it.setInt(0, wide); it.setInt(4, high) }
        val format = Memory(8).also { it.setString(0, "rgb0") }  // the fourth byte is padding
        val stride = Memory(8)
        val params = Memory(80)          // four parameters and a zeroed terminator, sixteen bytes each
        var n = 0
        while (alive) {
            // handle every pending event before drawing
            while (true) {
                // A zero timeout returns null at once when no event is queued. On Loaded, the
                // separate audio track is added and selected.
                val event = mpv.next(0.0) ?: break
                if (event is Mpv.Loaded) sound?.audio?.let { a -> mpv.commandAsync("audio-add", a, "select") }
            }
            // Bit 1 of the update flags means a frame is due. Otherwise the 8 ms sleep limits
            // polling to about 125 checks a second.
            if ((mpv.api.mpv_render_context_update(ctx) and 1L) == 0L) { Thread.sleep(8); continue }  // no new frame yet
            // n advances only after a successful render, so a failed render reuses the same
            // bitmap.
            val b = frames[n % frames.size]
            val pixels = b.peekPixels() ?: return
            stride.setLong(0, b.rowBytes.toLong())
            // Clearing keeps the fifth 16-byte slot zeroed, so it ends the list.
            params.clear()
            params.setInt(0, SW_SIZE)
            params.setPointer(8, size)
            params.setInt(16, SW_FORMAT)
            params.setPointer(24, format)
            params.setInt(32, SW_STRIDE)
            params.setPointer(40, stride)
            params.setInt(48, SW_POINTER)
            // mpv writes straight into the bitmap's own pixel memory.
            params.setPointer(56, Pointer(pixels.addr))
            if (mpv.api.mpv_render_context_render(ctx, params) >= 0) {
                // Skia has to be told about pixels changed outside its API before the bitmap is
                // shared.
                b.notifyPixelsChanged()
                _frame.value = b.asComposeImageBitmap()
                n++
            }
        }
    }

    /**
     * Speeds below 0.05 pause.
     */
    fun speed(v: Float) {
        // Locale.ROOT keeps a dot separator, so 1.25 becomes "1.250". Pause is cleared after the
        // new speed is set.
        if (v < 0.05f) mpv.set("pause", "yes") else { mpv.set("speed", "%.3f".format(Locale.ROOT, v)); mpv.set("pause", "no") }
    }

    /**
     * Playback position in milliseconds.
     */
    fun at(): Long = ((mpv.get("time-pos")?.toDoubleOrNull() ?: 0.0) * 1000).toLong()
    /**
     * A missing or unparsable duration reads as 0, as in at().
     */
    fun length(): Long = ((mpv.get("duration")?.toDoubleOrNull() ?: 0.0) * 1000).toLong()

    fun ended(): Boolean = mpv.get("eof-reached") == "yes"

    /**
     * For example, 1500 ms becomes "1.500" seconds from the start.
     */
    fun seek(ms: Long) { mpv.commandAsync("seek", "%.3f".format(Locale.ROOT, ms / 1000.0), "absolute") }
    fun pause(on: Boolean) { mpv.set("pause", if (on) "yes" else "no") }
    fun volume(v: Int) { mpv.set("volume", v.toString()) }

    fun close() {
        alive = false
        // tear down off the caller's thread, once the render loop has stopped
        closing.execute { runCatching {
            // Waits up to two seconds for run to finish, so the context is not freed mid-render in
            // that time. The context is freed before the player it was created from.
            thread.join(2000)
            mpv.api.mpv_render_context_free(ctx)
            mpv.close()
        } }
    }
}

/*
 * Shows looping videos behind album art: a moving cover, an artist-video background and a track
 * canvas, each gated by settings flows. Each public composable looks up a URL in produceState,
 * draws nothing while it is null, and passes it to Loop. Loop sizes the decode from its
 * constraints, resolves the URL, starts a Video, and draws its latest frame with a fade-in and an
 * optional render effect.
 */
/** The moving cover for the album, when moving covers are on and one is found. */
@Composable
fun MovingCover(artist: String, album: String, title: String, accent: Color, playing: Boolean, modifier: Modifier = Modifier) {
    val on by Moving.on.collectAsState()
    val shape by Moving.cover.collectAsState()
    // Starts as null and reruns whenever a key changes, so turning moving covers off clears the
    // URL; the lookup runs on the IO dispatcher.
    val url by produceState<String?>(null, artist, album, title, on) {
        value = if (on) withContext(Dispatchers.IO) { movingCoverUrl(album, artist, title) } else null
        Log.d("moving cover for $artist / $album: ${if (value != null) "found" else "none"}")
    }
    // Returning early emits nothing until a URL is found.
    val loop = url ?: return
    Loop(loop, playing, shape, accent, strength = 1f, crop = false, modifier = modifier)
}

/** The artist-video background, when there is one and the settings agree. */
@Composable
fun ArtistVideo(name: String, accent: Color, look: Look?, modifier: Modifier = Modifier) {
    val on by Moving.on.collectAsState()
    val wanted by Moving.artistVideo.collectAsState()
    // Both on and wanted must hold; otherwise the value is null and nothing is drawn.
    val url by produceState<String?>(null, name, on, wanted) {
        value = if (on && wanted) withContext(Dispatchers.IO) { artistVideoUrl(name) } else null
        Log.d("moving artist $name: ${if (value != null) "found" else "none"}")
    }
    val loop = url ?: return
    // Artist videos always play and are cropped to fill.
    Loop(loop, true, look, accent, strength = 1f, crop = true, modifier = modifier)
}

/** The Spotify Canvas behind the art. */
@Composable
fun CanvasBehind(title: String, artist: String, accent: Color, playing: Boolean, modifier: Modifier = Modifier, onShown: () -> Unit = {}) {
    val on by Moving.on.collectAsState()
    val canvasOn by Moving.canvasOn.collectAsState()
    val look by Looks.on.collectAsState()
    val pass by SpotifyHanded.pass.collectAsState()
    // Checked before the lookup, so no canvas is fetched when a setting is off or the look is
    // PLAIN.
    if (!on || !canvasOn || look == Look.PLAIN) return   // nothing to show
    // Keyed on whether a pass exists, not on the pass itself, so the lookup reruns only when a
    // pass appears or goes away.
    val url by produceState<String?>(null, title, artist, pass != null) {
        value = SpotifyHanded.canvas(title, artist)
    }
    val loop = url ?: return
    // AS_IS gives no render effect, and the look's alpha sets the strength.
    Loop(loop, playing, if (look == Look.AS_IS) null else look, accent, strength = look.alpha, crop = true, modifier = modifier,
        onShown = onShown, big = true)
}

@Composable
private fun Loop(url: String, playing: Boolean, shape: Look?, accent: Color, strength: Float, crop: Boolean, modifier: Modifier,
                 onShown: () -> Unit = {}, big: Boolean = false) {
    val density = LocalDensity.current.density
    BoxWithConstraints(modifier.clipToBounds()) {
        // Cropped loops are decoded at most 960 px wide; the others at a square size between 64 and 1024
        val scale = if (crop) minOf(960f / constraints.maxWidth, 1f) else 1f
        // Non-cropped example: 300 by 500 gives a 300 square, 2000 by 2000 is capped to 1024, and
        // 40 wide is raised to 64.
        val w = if (crop) (constraints.maxWidth * scale).toInt().coerceAtLeast(64)
            else minOf(constraints.maxWidth, constraints.maxHeight).coerceIn(64, 1024)
        val h = if (crop) (constraints.maxHeight * scale).toInt().coerceAtLeast(64) else w
        // The URL is resolved again when the decode width changes.
        val one by produceState<String?>(null, url, w) { loopPickProducer(this, url, w) }
        val source = one ?: return@BoxWithConstraints
        // A new Video starts whenever the source or the size changes.
        val video by produceState<Video?>(null, source, w, h) { loopStartedProducer(this, source, w, h, crop) }
        val v = video ?: return@BoxWithConstraints
        val frame by v.frame.collectAsState()
        // Play and pause ramp the speed linearly over one second instead of jumping.
        val speed = animateFloatAsState(if (playing) 1f else 0f,
            animationSpec = tween(1000, 0, LinearEasing), label = "settle")
        LaunchedEffect(v) { loopSpeed(speed, v) }
        val shown = frame != null
        // onShown fires each time frames go from absent to present.
        LaunchedEffect(shown) { if (shown) onShown() }
        // Fades in over 600 ms, or 1400 ms for DITHER, when a frame appears, and drops to 0 at
        // once when it is gone.
        val settle by animateFloatAsState(if (shown) 1f else 0f,
            animationSpec = if (shown) tween(if (shape == Look.DITHER) 1400 else 600) else snap(), label = "come")
        val image = frame ?: return@BoxWithConstraints

        Image(
            image, null, Modifier.fillMaxSize().graphicsLayer {
                // With DITHER the alpha stays at full strength, and settle reaches the image only
                // through the effect.
                alpha = strength * (if (shape == Look.DITHER) 1f else settle)
                clip = true
                renderEffect = shape?.let { Effects.of(it, accent, density, settle, size.width, big) }
            },
            contentScale = ContentScale.Crop,
        )
    }
}
