/*
 * Publishes the current song to the operating system's media controls and routes the system's
 * remote commands back to Player. On Windows and Linux it hands off to WinNowPlaying and
 * LinuxNowPlaying; on macOS it drives MediaPlayer through libobjc with JNA, always on one
 * dispatcher thread, so only image, which the artwork block reads from a system thread, needs to
 * be volatile. start must run first: it loads the runtime, registers command blocks, then collects
 * Player.now with onAir, where show fetches the cover off-thread and paint writes the info
 * dictionary. A marker file written at start and deleted once a banner with a cover is up makes
 * the next launch fall back to mpv after a crash.
 */
package app.ink.music

import androidx.compose.ui.graphics.asSkiaBitmap
import com.sun.jna.Callback
import com.sun.jna.CallbackReference
import com.sun.jna.CallbackThreadInitializer
import com.sun.jna.Function
import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image

object NowPlaying {

    // All macOS work runs on one daemon thread.
    private val one = Executors.newSingleThreadExecutor {
        Thread(it, "ink-nowplaying").apply { isDaemon = true }
    }.asCoroutineDispatcher()
    private val scope = CoroutineScope(SupervisorJob() + one)

    /** Written when starting and deleted once the banner works. Found at launch, it means the last run
     *  died on the way, so this time mpv's own integration is left in charge. */
    private val trying  = File(Home.dir, "now-playing-trying")
    /**
     * Evaluated once, when the object is first touched; the marker is deleted here, so only the
     * one launch after a crash falls back and the following one tries again.
     */
    val ours = (Home.mac || Home.windows || Home.linux) && !trying.exists().also { if (it) { Log.d("now playing: crashed last time, mpv's instead");
        trying.delete() } }

    /** The Objective-C runtime entry points used from libobjc. */
    interface ObjC : Library {
        fun objc_getClass(name: String): Pointer?
        fun sel_registerName(name: String): Pointer
        fun objc_autoreleasePoolPush(): Pointer
        fun objc_autoreleasePoolPop(pool: Pointer)
    }
    private lateinit var objc: ObjC
    /**
     * Both are set inside start's coroutine; stop checks objc before use, since start may never
     * have loaded it.
     */
    private lateinit var send: Function          // objc_msgSend, called with per-call argument types

    /**
     * Throws when the class is not registered, which is why start opens MediaPlayer and AppKit
     * before anything looks a class up.
     */
    private fun cls(name: String) = objc.objc_getClass(name)!!
    private fun sel(name: String) = objc.sel_registerName(name)

    /** objc_msgSend(receiver, selector, args...). */
    private fun msg(receiver: Pointer, selector: String, vararg args: Any?): Pointer =
        send.invokePointer(arrayOf<Any?>(receiver, sel(selector), *args))

    /** An autoreleased NSString from Kotlin's. */
    private fun str(s: String): Pointer = msg(cls("NSString"), "stringWithUTF8String:", s)

    /** An NSNumber holding [d]. */
    private fun num(d: Double): Pointer = msg(cls("NSNumber"), "numberWithDouble:", d)

    fun stop() {
        if (!ours) return
        if (Home.windows) { WinNowPlaying.stop(); return }
        if (Home.linux) { LinuxNowPlaying.stop(); return }
        if (!::objc.isInitialized) return
        runCatching {
            val pool = objc.objc_autoreleasePoolPush()
            val center = msg(cls("MPNowPlayingInfoCenter"), "defaultCenter")
            msg(center, "setNowPlayingInfo:", null as Pointer?)
            msg(center, "setPlaybackState:", 3L)        // stopped
            objc.objc_autoreleasePoolPop(pool)
        }
    }

    // The request handler of MPMediaItemArtwork: returns the image for the asked size.
    private fun interface Art : Callback { fun invoke(block: Pointer, size: Size.ByValue): Pointer? }

    /** Builds a global Objective-C block by hand: isa, flags, a reserved word, the function it runs and
     *  a descriptor holding the block's size. */
    private fun block(f: Callback): Pointer {
        // The block is called from the system's threads; attach them as named daemon threads.
        Native.setCallbackThreadInitializer(f, CallbackThreadInitializer(true, false, "ink-nowplaying"))
        // Descriptor: a reserved zero word, then the block's size, 32, matching the allocation
        // below.
        val descriptor = Memory(16).apply { setLong(0, 0); setLong(8, 32) }
        val b = Memory(32)
        b.setPointer(0, NativeLibrary.getInstance("System").getGlobalVariableAddress("_NSConcreteGlobalBlock"))
        // Layout assumes 64-bit pointers: isa at 0, flags at 8, reserved at 12, invoke at 16,
        // descriptor at 24; bit 28 is the global-block flag that matches the isa.
        b.setInt(8, 1 shl 28)
        b.setInt(12, 0)
        b.setPointer(16, CallbackReference.getFunctionPointer(f))
        b.setPointer(24, descriptor)
        // Never cleared: commands makes seven blocks, so this holds 21 objects for the life of the
        // process.
        held.addAll(listOf(f, descriptor, b))       // kept reachable: the native side calls it later
        return b
    }
    private val held = ArrayList<Any>()
    /** The NSImage shown now; the artwork block hands it out. */
    @Volatile private var image: Pointer? = null            // read from the system's thread
    /**
     * An owned MPMediaItemArtwork from alloc/init; cover releases it before making the next.
     */
    private var artwork: Pointer? = null
    private var artBlock: Pointer? = null

    fun start() {
        if (!ours) return
        // Written before the platform branch, so the Windows and Linux start callbacks clear the
        // same marker.
        runCatching { trying.writeText("") }            // removed once the banner is up
        if (Home.windows) { WinNowPlaying.start { trying.delete() }; return }
        if (Home.linux) { LinuxNowPlaying.start { trying.delete() }; return }
        scope.launch {
            runCatching {
                objc = Native.load("objc", ObjC::class.java)
                send = Function.getFunction("objc", "objc_msgSend")
                // The class exists only where the framework was opened.
                NativeLibrary.getInstance("/System/Library/Frameworks/MediaPlayer.framework/MediaPlayer")
                NativeLibrary.getInstance("/System/Library/Frameworks/AppKit.framework/AppKit")
                commands()
            }.onFailure { Log.d("now playing: $it"); return@launch }
            // Only song id, playing, duration and the on-air text trigger a repaint; a position
            // change alone is dropped here, which is why moved exists.
            combine(Player.now, Player.onAir) { n, air -> n to air }
                .distinctUntilChanged { a, b ->
                    a.first?.song?.id == b.first?.song?.id && a.first?.playing == b.first?.playing &&
                        a.first?.duration == b.first?.duration && a.second == b.second
                }
                .collect {
                    runCatching { show(it.first) }.onFailure { Log.d("now playing: $it") }
                    // The marker stays until a song is shown with a decoded cover, so a run that
                    // never shows art leaves it in place.
                    if (it.first != null && image != null) trying.delete()
                }
        }
    }

    fun moved() {
        if (!ours) return
        if (Home.linux) { LinuxNowPlaying.moved(); return }
        // Re-sends the elapsed time after a seek, since the collected flow ignores position
        // changes; Windows does nothing here.
        if (Home.mac) scope.launch { runCatching { show(Player.now.value) } }
    }

    /** Registers handlers for the system's remote commands and the artwork block. */
    private fun commands() {
        val pool = objc.objc_autoreleasePoolPush()
        val center = msg(cls("MPRemoteCommandCenter"), "sharedCommandCenter")
        commandOn(center, "togglePlayPauseCommand") { Player.toggle() }
        // Play and pause only toggle when the state differs, so a repeated play never pauses.
        commandOn(center, "playCommand") { if (Player.now.value?.playing != true) Player.toggle() }
        commandOn(center, "pauseCommand") { if (Player.now.value?.playing == true) Player.toggle() }
        commandOn(center, "nextTrackCommand") { Player.next() }
        commandOn(center, "previousTrackCommand") { Player.previous() }
        // The event's positionTime is in seconds.
        commandOn(center, "changePlaybackPositionCommand") { event ->
            val at = send.invokeDouble(arrayOf<Any>(event, sel("positionTime")))
            // Seconds to milliseconds: 83.5 becomes 83500.
            Player.seek((at * 1000).toLong())
        }
        // Answers the artwork's requests with whatever image is current, null included.
        artBlock = block(Art { _, _ -> image })
        objc.objc_autoreleasePoolPop(pool)
    }

    private suspend fun show(n: Player.Now?) {
        // A null fetched means the cover is already current, and paint reuses the existing
        // artwork.
        val fetched = n?.song?.let { fetch(it) }
        paint(n, fetched)
    }

    /** Key of the cover shown now: the album and its art. */
    private var at: String? = null
    /**
     * Songs of one album with the same art share a key, so the cover is loaded once for them.
     */
    private fun keyOf(s: Song) = "${s.albumId}${s.art.orEmpty()}"

    private class Fetched(val key: String, val bytes: ByteArray?)

    /** The song's cover as JPEG bytes, read off the caller's thread; null when it is already shown. */
    private suspend fun fetch(s: Song): Fetched? {
        val key = keyOf(s)
        if (key == at) return null
        val bytes = withContext(Dispatchers.IO) {
            // 600 matches the artwork's bounds; bytes are null when there is no cover or encoding
            // fails, and cover then clears the image.
            Covers.of(s, 600)?.image?.let {
                Image.makeFromBitmap(it.asSkiaBitmap())
                    .encodeToData(EncodedImageFormat.JPEG, 90)?.bytes
            }
        }
        return Fetched(key, bytes)
    }

    /** Hands the song, its position and state to MPNowPlayingInfoCenter. */
    private fun paint(n: Player.Now?, fetched: Fetched?) {
        val pool = objc.objc_autoreleasePoolPush()
        try {
            val center = msg(cls("MPNowPlayingInfoCenter"), "defaultCenter")
            if (n == null) {
                msg(center, "setNowPlayingInfo:", null as Pointer?)
                msg(center, "setPlaybackState:", 3L)
                return
            }
            val s = n.song
            val said = Player.onAir.value
            val title = if (s.station && said != null) said.title else s.title
            // For a station, the on-air artist falls back to the station's title.
            val artist = if (s.station && said != null) said.artist ?: s.title else s.artist
            val info = msg(cls("NSMutableDictionary"), "dictionary")
            // Only non-null values are stored; keys and values are autoreleased and freed when the
            // pool pops.
            fun put(k: String, v: Pointer?) { if (v != null) msg(info, "setObject:forKey:", v, str(k)) }
            put("title", str(title))
            put("artist", str(artist))
            put("albumTitle", str(if (s.station) s.title else s.album))
            // A station has no length, so it gets no duration.
            if (!s.station && n.duration > 0) put("playbackDuration", num(n.duration / 1000.0))
            // Read from Player.position at paint time, not from the collected values.
            put("MPNowPlayingInfoPropertyElapsedPlaybackTime", num(Player.position.value / 1000.0))
            put("MPNowPlayingInfoPropertyPlaybackRate", num(if (n.playing) 1.0 else 0.0))
            put("MPNowPlayingInfoPropertyMediaType", num(1.0))
            // The cover is swapped only for a key not yet shown that still belongs to this song.
            if (fetched != null && fetched.key != at && fetched.key == keyOf(s)) cover(fetched)
            if (at == keyOf(s)) artwork?.let { put("artwork", it) }
            msg(center, "setNowPlayingInfo:", info)
            // 1 while playing, 2 when paused, following n.playing.
            msg(center, "setPlaybackState:", if (n.playing) 1L else 2L)
        } finally {
            // Popped on every path, the early return for no song included.
            objc.objc_autoreleasePoolPop(pool)
        }
    }

    /** Makes the fetched cover the current image and artwork, releasing the previous ones. */
    private fun cover(f: Fetched) {
        // Set before the image is built, so a song without a cover is still marked shown and not
        // fetched again.
        at = f.key
        val old = image
        image = f.bytes?.let { b ->
            val data = Memory(b.size.toLong()).also { it.write(0, b, 0, b.size) }.let { m ->
                msg(cls("NSData"), "dataWithBytes:length:", m, b.size.toLong())
            }
            // alloc/init give an owned NSImage, released on the next cover; the NSData is
            // autoreleased into paint's pool.
            msg(msg(cls("NSImage"), "alloc"), "initWithData:", data)
        }
        // The old image is released only after the new one exists and image points to it.
        if (old != null) msg(old, "release")
        artwork?.let { msg(it, "release") }
        // No image means no artwork, and paint then leaves the artwork key out.
        artwork = image?.let { i ->
            msg(msg(cls("MPMediaItemArtwork"), "alloc"), "initWithBoundsSize:requestHandler:",
                Size.ByValue().apply { width = 600.0; height = 600.0 }, artBlock)
        }
    }

    private fun commandOn(center: Pointer, command: String, f: (Pointer) -> Unit) {
        val c = msg(center, command)
        msg(c, "setEnabled:", true)
        // Errors in the handler are swallowed; the command always reports success.
        msg(c, "addTargetWithHandler:", block(Command { _, event -> runCatching { f(event) }; 0 }))
    }

    /** A remote command handler; returns an MPRemoteCommandHandlerStatus. */
    private fun interface Command : Callback { fun invoke(block: Pointer, event: Pointer): Long }

    /** A CGSize, passed by value. */
    @Structure.FieldOrder("width", "height")
    open class Size : Structure() {
        /**
         * Doubles, as CGSize uses on 64-bit macOS.
         */
        @JvmField var width = 0.0
        @JvmField var height = 0.0

        /**
         * Passed by value so objc_msgSend receives the struct itself, not a pointer.
         */
        class ByValue : Size(), Structure.ByValue
    }
}
