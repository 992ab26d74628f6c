/*
 * Shows the current track in the Windows System Media Transport Controls and turns their button
 * presses into Player calls, talking to WinRT through raw COM vtable calls made with JNA. start
 * waits for the main window and runs setUp to get the controls and their display updater. It then
 * collects Player state and passes each change to show, which writes the metadata and, when the
 * album or art changes, a cover through cover and finish. The coroutine's COM work all runs on one
 * single-threaded dispatcher. Button presses arrive on native callback threads and are passed to
 * the Swing thread. setUp must succeed first, because every helper relies on combase and the
 * stored pointers.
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
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference
import java.awt.Frame
import java.awt.Window
import java.io.File
import java.util.concurrent.Executors
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image

/**
 * Windows media controls: shows the playing track in the System Media Transport Controls
 * and handles their buttons.
 */
object WinNowPlaying {
    /**
     * One daemon thread, so the coroutine reads and writes the fields below in a fixed order and
     * never from two threads at once, and it does not keep the JVM alive.
     */
    private val one = Executors.newSingleThreadExecutor { Thread(it, "ink-media-controls").apply { isDaemon = true } }
        .asCoroutineDispatcher()
    /**
     * SupervisorJob keeps one failed child from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + one)
    /**
     * Set by setUp; while null, show returns without doing anything.
     */
    private var updater: Pointer? = null
    private var smtc: Pointer? = null
    /**
     * Album id plus art path of the cover last sent, compared in show to skip re-encoding the same
     * image.
     */
    private var shownCover: String? = null
    /**
     * The JPEG last written, deleted once a newer one replaces it.
     */
    private var coverFile: File? = null
    /** Keeps the callbacks and their memory reachable; native code holds on to them. */
    private val held = mutableListOf<Any>()
    /**
     * Assigned in setUp, so withString and factory may only run after it.
     */
    private lateinit var combase: Combase

    /**
     * Playback status values passed to the controls' status setter at index 7.
     */
    private const val PLAYING = 3
    private const val PAUSED = 4
    private const val STOPPED = 2

    fun start(done: () -> Unit) {
        scope.launch {
            // The window search waits on the IO pool, so the media thread stays free; if no window
            // appears, the controls are never set up.
            val window = withContext(Dispatchers.IO) { mainWindow() } ?: run {
                Log.d("media controls: no window")
                return@launch
            }
            try {
                // A failure here is logged and ends the coroutine, so show is never called with
                // half-set pointers.
                setUp(window)
            } catch (t: Throwable) {
                Log.d("media controls: $t")
                return@launch
            }
            // Pairs the track with the on-air info and passes only changes in song id, playing
            // state or on-air value, so show does not rebuild the panel for every other change in
            // Now.
            Player.now.combine(Player.onAir) { now, air -> now to air }
                .distinctUntilChanged { a, b -> a.first?.song?.id == b.first?.song?.id &&
                    a.first?.playing == b.first?.playing && a.second == b.second }
                .collect { (now) ->
                    try { show(now) } catch (t: Throwable) { Log.d("media controls: $t") }
                    // done runs on every emission that has a track, not only the first.
                    if (now != null) done()
                }
        }
    }

    fun stop() {
        val s = smtc ?: return
        try {
            // Marks playback as stopped, then disables the panel through the IsEnabled slot that
            // setUp turned on; errors are ignored.
            call(s, 7, STOPPED)
            call(s, 11, 0)
        } catch (t: Throwable) { }
    }

    /** Waits up to half a minute for this JVM's main window to be displayable. */
    private suspend fun mainWindow(): Window? {
        // 120 tries 250 ms apart give the half minute.
        repeat(120) {
            Frame.getFrames().firstOrNull { it.isDisplayable && it.title == "ink music" }?.let { return it }
            delay(250)
        }
        return null
    }

    private fun setUp(window: Window) {
        // Whatever a run before this left in the cache is not a cover any panel shows.
        Home.cache.listFiles { f -> f.name.startsWith("media-cover-") }?.forEach { it.delete() }
        // JNA binds the Combase methods to the functions of the same names exported by combase.
        combase = Native.load("combase", Combase::class.java)
        combase.RoInitialize(1)
        // The controls belong to the main window.
        val interop = factory("Windows.Media.SystemMediaTransportControls", IID_INTEROP)
        val out = PointerByReference()
        // GetForWindow takes the native window handle from JNA; a negative HRESULT throws and
        // start logs it.
        check(call(interop, 6, Native.getWindowPointer(window), guid(IID_SMTC), out), "GetForWindow")
        release(interop)
        // The controls pointer is never released, so it stays valid for the life of the app.
        val s = out.value
        smtc = s
        // Turns on the panel and its play, pause, previous and next buttons.
        call(s, 11, 1) // IsEnabled
        call(s, 13, 1) // IsPlayEnabled
        call(s, 17, 1) // IsPauseEnabled
        call(s, 25, 1)
        call(s, 27, 1)
        val u = PointerByReference()
        // The display updater is also kept for the life of the app; show and cover write through
        // it.
        check(call(s, 8, u), "DisplayUpdater")
        updater = u.value
        call(u.value, 7, 1) // Type: music
        // Registers the handcrafted handler; the registration token written to the LongByReference
        // is not kept.
        check(call(s, 32, handler(), LongByReference()), "ButtonPressed")
    }

    /**
     * A COM object for the ButtonPressed event, built by hand: a pointer to a table of four
     * callbacks in vtable order, IUnknown's QueryInterface, AddRef and Release, then Invoke.
     */
    private fun handler(): Pointer {
        // GUIDs that QueryInterface accepts, compared as 16-byte lists because Memory has no value
        // equality.
        val wanted = listOf(IID_UNKNOWN, IID_AGILE, IID_PRESSED)
            .map { guid(it).getByteArray(0, 16).toList() }

        val queryInterface = QueryInterface { self, iid, out ->
            val bytes = iid.getByteArray(0, 16).toList()
            // Every accepted interface is answered with the same pointer, because one table serves
            // all three.
            if (bytes in wanted) { out.setPointer(0, self); 0 }
            else { out.setPointer(0, null); Log.d("media controls: asked for ${iidOf(iid)}"); -2147467262 } // E_NOINTERFACE
        }
        // AddRef and Release alike: the object lives as long as the app.
        val ref = Count { 1 }
        val pressed = Pressed { _, _, args ->
            try {
                val button = IntByReference()
                // Reads the button from the event args, using -1 as a failing HRESULT when there
                // are none.
                val hr = if (args == null) -1 else call(args, 6, button)
                val state = if (hr >= 0) "button ${button.value}" else "no button (0x%08x)".format(hr)
                Log.d("media controls: pressed, $state")
                // Only a successful read reaches press, and it runs on the Swing thread, not the
                // native one.
                if (hr >= 0) SwingUtilities.invokeLater { press(button.value) }
            } catch (t: Throwable) { Log.d("media controls: pressed, $t") }
            // Always reports success to the caller, even when reading the button failed.
            0
        }
        listOf<Callback>(queryInterface, ref, pressed).forEach {
            // Keeps each callback thread attached as a daemon with a fixed name instead of
            // attaching and detaching on every call.
            Native.setCallbackThreadInitializer(it, CallbackThreadInitializer(true, false, "ink-media-controls"))
        }
        // Slot order must match IUnknown followed by Invoke: slots 1 and 2 both get ref for AddRef
        // and Release.
        val table = Memory(4 * Native.POINTER_SIZE.toLong()).also { t ->
            listOf<Callback>(queryInterface, ref, ref, pressed).forEachIndexed { i, cb ->
                t.setPointer(i.toLong() * Native.POINTER_SIZE, CallbackReference.getFunctionPointer(cb))
            }
        }
        // The object is a single pointer to the table, which is the layout call reads at offset
        // zero.
        val object_ = Memory(Native.POINTER_SIZE.toLong()).also { it.setPointer(0, table) }
        held.addAll(listOf(queryInterface, ref, pressed, table, object_))
        return object_
    }

    private fun press(button: Int) {
        // State is read at press time; a press matching the current state, such as Play while
        // playing, does nothing.
        val playing = Player.now.value?.playing ?: false
        when (button) {
            0 -> if (!playing) Player.toggle() // Play
            1 -> if (playing) Player.toggle() // Pause
            2 -> if (playing) Player.toggle() // Stop
            6 -> Player.next()
            7 -> Player.previous()
        }
    }

    /**
     * Writes metadata, cover and playback status for a track, or resets the panel when there is
     * none.
     */
    private suspend fun show(n: Player.Now?) {
        val s = smtc ?: return
        val u = updater ?: return
        // No track: clear everything, restore the music type that ClearAll wipes, publish the
        // change and mark the controls stopped.
        if (n == null) {
            call(u, 16) // ClearAll
            shownCover = null
            call(u, 7, 1) // Type: music
            call(u, 17) // Update
            call(s, 7, STOPPED)
            return
        }
        val song = n.song
        val air = Player.onAir.value
        // For a station with on-air info, the current programme gives the title.
        val title = if (song.station && air != null) air.title else song.title
        // A missing on-air artist falls back to the station name, so the artist line is never
        // null.
        val artist = if (song.station && air != null) air.artist ?: song.title else song.artist

        val music = PointerByReference()
        check(call(u, 12, music), "MusicProperties")
        val m = music.value
        withString(title) { call(m, 7, it) } // Title
        withString(artist) { call(m, 11, it) } // Artist
        // A blank album artist becomes the artist, and a station shows its own name there.
        withString(if (song.station) song.title else song.albumArtist.ifBlank { artist }) { call(m, 9, it) } // AlbumArtist
        // Album lives on a second interface; if the query fails, it is simply left out.
        query(m, IID_MUSIC2)?.also { m2 ->
            withString(if (song.station) "" else song.album) { call(m2, 7, it) } // Album
            release(m2)
        }
        release(m)

        // With albumId "a1" and no art the key is "a1", so a later track from the same album keeps
        // the current cover.
        val key = song.albumId + (song.art ?: "")
        // The key is stored before cover runs, so a failed cover is not retried for the same key.
        if (key != shownCover) { shownCover = key; cover(u, song) }
        call(u, 17) // Update
        call(s, 7, if (n.playing) PLAYING else PAUSED)
    }

    /**
     * Writes the cover as a JPEG into the cache and hands it to the panel as its thumbnail;
     * clears the thumbnail when there is no cover.
     */
    private suspend fun cover(u: Pointer, song: Song) {
        // Loads the cover at 600, converts it to a Skia bitmap and encodes it as a JPEG at quality
        // 90 on the IO pool; no cover clears the thumbnail and returns.
        val bytes = withContext(Dispatchers.IO) {
            Covers.of(song, 600)?.image?.asSkiaBitmap()?.let { bitmap ->
                Image.makeFromBitmap(bitmap).encodeToData(EncodedImageFormat.JPEG, 90)?.bytes
            }
        } ?: run { call(u, 11, null); return }
        // The nanoTime in the name gives each cover a new path.
        val file = File(Home.cache, "media-cover-${System.nanoTime()}.jpg")
        withContext(Dispatchers.IO) { file.writeBytes(bytes) }
        // The old file is deleted only after the new one is written.
        coverFile?.delete()
        coverFile = file

        val statics = factory("Windows.Storage.StorageFile", IID_STORAGE_FILE_STATICS)
        val op = PointerByReference()
        val got = withString(file.absolutePath) { call(statics, 6, it, op) } // GetFileFromPathAsync
        release(statics)
        // A failed GetFileFromPathAsync, or an operation that never finishes, leaves the previous
        // thumbnail in place.
        if (got < 0) return
        val storage = finish(op.value) ?: return

        val refs = factory("Windows.Storage.Streams.RandomAccessStreamReference", IID_STREAM_REF_STATICS)
        val ref = PointerByReference()
        // The thumbnail setter is only called when CreateFromFile succeeds; the reference is
        // released right after the call.
        if (call(refs, 6, storage, ref) >= 0) { call(u, 11, ref.value); release(ref.value) } // CreateFromFile
        release(refs)
        release(storage)
    }

    /** Waits until a WinRT operation has an outcome, then hands over its product on success. */
    private suspend fun finish(op: Pointer): Pointer? {
        // Takes ownership of op: it is released on every path, and the caller owns the returned
        // product.
        val info = query(op, IID_ASYNC_INFO) ?: run { release(op); return null }
        val status = IntByReference()
        var tries = 0
        // Polls every 10 ms while the status stays 0, giving up after 300 tries, about three
        // seconds.
        while (call(info, 7, status) >= 0 && status.value == 0 && tries++ < 300) delay(10)
        release(info)
        val result = PointerByReference()
        // Results are fetched only for status 1; any other status, or a timeout, gives null.
        val ok = status.value == 1 && call(op, 8, result) >= 0 // GetResults
        release(op)
        return if (ok) result.value else null
    }

    /** Calls a method of a COM object: its pointer to its vtable, its address by index. */
    private fun call(obj: Pointer, index: Int, vararg args: Any?): Int {
        // Reads the vtable pointer at offset zero, then the entry at index times the pointer size;
        // index 6 on 64-bit is at byte 48.
        val method = obj.getPointer(0).getPointer(index.toLong() * Native.POINTER_SIZE)
        // Passes the object itself as the first argument and returns the HRESULT, which is
        // negative on failure.
        return Function.getFunction(method).invokeInt(arrayOf(obj, *args))
    }

    /**
     * Slot 2 of every COM vtable is Release; null is ignored.
     */
    private fun release(obj: Pointer?) { if (obj != null) call(obj, 2) } // IUnknown::Release

    /**
     * Slot 0 is QueryInterface; gives null instead of throwing when the interface is missing.
     */
    private fun query(obj: Pointer, iid: String): Pointer? {
        val out = PointerByReference()
        return if (call(obj, 0, guid(iid), out) >= 0) out.value else null
    }

    /**
     * Throws on failure, so callers always get a usable factory, which they must release.
     */
    private fun factory(cls: String, iid: String): Pointer {
        val out = PointerByReference()
        val hr = withString(cls) { combase.RoGetActivationFactory(it!!, guid(iid), out) }
        check(hr, "factory $cls")
        return out.value
    }

    private inline fun withString(s: String, f: (Pointer?) -> Int): Int {
        // An empty string is passed as a null handle, so nothing is created or deleted for it.
        if (s.isEmpty()) return f(null)
        val h = PointerByReference()
        combase.WindowsCreateString(WString(s), s.length, h)
        // The handle is deleted after f returns, so f must not keep it.
        return try { f(h.value) } finally { combase.WindowsDeleteString(h.value) }
    }

    /**
     * error throws IllegalStateException with the HRESULT in hex, for example "GetForWindow:
     * 0x80070005".
     */
    private fun check(hr: Int, what: String) {
        if (hr < 0) error("$what: 0x%08x".format(hr))
    }

    /** The in-memory layout of a GUID, which is the string without its dashes. */
    private fun guid(s: String): Memory {
        // The hex is split into an int, two shorts and eight bytes, and the int and shorts are
        // written in native byte order.
        val h = s.replace("-", "")
        return Memory(16).also { m ->
            m.setInt(0, h.substring(0, 8).toLong(16).toInt())
            m.setShort(4, h.substring(8, 12).toInt(16).toShort())
            m.setShort(6, h.substring(12, 16).toInt(16).toShort())
            for (i in 0 until 8) m.setByte(8L + i, h.substring(16 + i * 2, 18 + i * 2).toInt(16).toByte())
        }
    }

    private fun iidOf(p: Pointer): String {
        // %x prints a negative Short by its width, so -1 prints as "ffff".
        val a = "%08x-%04x-%04x-".format(p.getInt(0), p.getShort(4), p.getShort(6))
        val rest = (0 until 8).joinToString("") { "%02x".format(p.getByte(8L + it)) }
        // Splits the last eight bytes into the four-digit and twelve-digit groups of the usual
        // form.
        return a + rest.substring(0, 4) + "-" + rest.substring(4)
    }

    /**
     * Methods match the combase exports by name; each returns an HRESULT.
     */
    private interface Combase : Library {
        fun RoInitialize(type: Int): Int
        fun WindowsCreateString(s: WString, length: Int, out: PointerByReference): Int
        fun WindowsDeleteString(h: Pointer?): Int
        fun RoGetActivationFactory(classId: Pointer, iid: Pointer, out: PointerByReference): Int
    }

    /**
     * Each callback type declares one method, which JNA calls with the native arguments, self
     * first.
     */
    private fun interface QueryInterface : Callback { fun invoke(self: Pointer, iid: Pointer, out: Pointer): Int }
    private fun interface Count : Callback { fun invoke(self: Pointer): Int }
    private fun interface Pressed : Callback { fun invoke(self: Pointer, sender: Pointer?, args: Pointer?): Int }

    /**
     * Interface identifiers in string form, turned into bytes by guid before each use.
     */
    private const val IID_INTEROP = "ddb0472d-c911-4a1f-86d9-dc3d71a95f5a"
    private const val IID_SMTC = "99fa3ff4-1742-42a6-902e-087d41f965ec"
    private const val IID_MUSIC2 = "00368462-97d3-44b9-b00f-008afcefaf18"
    private const val IID_STREAM_REF_STATICS = "857309dc-3fbf-4e7d-986f-ef3b1a07a964"
    private const val IID_STORAGE_FILE_STATICS = "5984c710-daf2-43c8-8bb4-a4d3eacfd03f"
    private const val IID_ASYNC_INFO = "00000036-0000-0000-c000-000000000046"
    private const val IID_UNKNOWN = "00000000-0000-0000-c000-000000000046"
    private const val IID_AGILE = "94ea2b94-e9cc-49e0-c0ff-ee64ca8f5b90"
    private const val IID_PRESSED = "0557e996-7b23-5bae-aa81-ea0d671143a4"
}
