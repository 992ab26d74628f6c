/*
 * Puts previous, play/pause and next buttons on a window's Windows taskbar thumbnail and routes
 * their clicks to Player. start runs everything on one daemon thread. That thread waits,
 * initialises COM, creates the taskbar list object, draws the icons and replaces the window
 * procedure so it can catch click messages. It then adds the buttons and watches Player.now so the
 * middle button follows the playing state. The icons must exist before buttons() reads them, and
 * every COM call on the taskbar object goes through the same executor thread.
 */
package app.ink.music

import com.sun.jna.Callback
import com.sun.jna.Function
import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.ptr.PointerByReference
import java.awt.Window
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

// Previous / play-pause / next buttons in the Windows taskbar thumbnail toolbar.
// Best-effort, Windows-only.
object WinThumbBar {
    /**
     * guid turns each string into a 16-byte binary GUID before it is passed to CoCreateInstance.
     */
    private const val CLSID_TASKBAR_LIST = "56fdf344-fd6d-11d0-958a-006097c9a090"
    private const val IID_TASKBAR_LIST3 = "ea1afb91-9e28-4b86-90e9-9e9f8a5eefaf"
    private const val HR_INIT = 3
    /**
     * call uses these as vtable slot numbers, multiplying each by the pointer size to find the
     * method.
     */
    private const val ADD_BUTTONS = 15
    private const val UPDATE_BUTTONS = 16
    /**
     * This is the stride between buttons in buttons(), so the writes at offsets 16, 24 and 544
     * must all fall inside it.
     */
    private const val BUTTON_SIZE = 552L
    private const val THB_ICON = 0x2
    private const val THB_TOOLTIP = 0x4
    private const val THB_FLAGS = 0x8
    private const val WM_COMMAND = 0x0111
    private const val THBN_CLICKED = 0x1800
    private const val GWLP_WNDPROC = -4
    private const val IMAGE_ICON = 1
    private const val LR_LOADFROMFILE = 0x10
    /**
     * These IDs come back in the low word of the WM_COMMAND wParam and pick the Player action.
     */
    private const val BACK_ID = 1; private const val PLAY_ID = 2; private const val NEXT_ID = 3
    private interface Ole32 : Library {
        fun CoInitializeEx(reserved: Pointer?, model: Int): Int
        fun CoCreateInstance(clsid: Pointer, outer: Pointer?, context: Int, iid: Pointer, out: PointerByReference): Int
    }
    private interface User32 : Library {
        fun SetWindowLongPtrW(hwnd: Pointer, index: Int, proc: Callback): Pointer?
        fun CallWindowProcW(prev: Pointer, hwnd: Pointer, msg: Int, w: Long, l: Long): Long
        fun LoadImageW(instance: Pointer?, name: WString, type: Int, cx: Int, cy: Int, load: Int): Pointer?
    }
    private fun interface WndProc : Callback { fun callback(hwnd: Pointer, msg: Int, w: Long, l: Long): Long }

    private val ole by lazy { Native.load("ole32", Ole32::class.java) }
    private val user by lazy { Native.load("user32", User32::class.java) }
    /**
     * A single thread runs the apartment-threaded COM setup and every later button update, so
     * calls on the taskbar object never overlap.
     */
    private val thumbBarExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "ink-thumbbar").apply { isDaemon = true }
    }

    @Volatile private var bar: Pointer? = null   // ITaskbarList3*
    @Volatile private var prev: Pointer? = null  // previous wndproc
    private var proc: WndProc? = null             // JNA callback (referenced so it isn't garbage-collected)
    /**
     * This map is filled once on the executor thread and read by key ("back", "play", "pause",
     * "next") when button arrays are built.
     */
    private var icons: Map<String, Pointer> = emptyMap()

    /** Adds the buttons to the window's taskbar thumbnail. */
    fun start(window: Window) {
        if (!Home.windows) return
        // If getting the native handle throws or gives null, start returns and does nothing.
        val h = runCatching { Native.getWindowPointer(window) }.getOrNull() ?: return

        thumbBarExecutor.execute {
            runCatching {
            // Give the taskbar 1.5s before adding the buttons.
            Thread.sleep(1500)

            // The CoInitializeEx result is ignored.
            ole.CoInitializeEx(null, 2) // COINIT_APARTMENTTHREADED
            val ref = PointerByReference()
            check(ole.CoCreateInstance(guid(CLSID_TASKBAR_LIST), null, 1,
                guid(IID_TASKBAR_LIST3), ref), "TaskbarList")
            val tb = ref.value
            // Slot 3 is called before any other method. As with every call, the object pointer
            // goes in as the first argument, and the function comes from the table that the
            // object's first pointer points to.
            check(call(tb, 3 /*HrInit*/), "HrInit")

            // The icons are built here, before the first buttons() call, because that call copies
            // these handles into the button array.
            icons = mapOf(
                "back" to icon("back", BACK), "play" to icon("play", PLAY),
                "pause" to icon("pause", PAUSE), "next" to icon("next", NEXT),
            )
            val cb = object : WndProc {
                override fun callback(hwnd: Pointer, msg: Int, w: Long, l: Long): Long {
                    if (msg == WM_COMMAND) {
                        // Example: w = 0x18000002 gives code 0x1800 and id 2, so Player.toggle
                        // runs on the Swing thread.
                        val code = ((w shr 16) and 0xFFFF).toInt()
                        if (code == THBN_CLICKED) {
                            when ((w and 0xFFFF).toInt()) {
                                BACK_ID -> SwingUtilities.invokeLater { Player.previous() }
                                PLAY_ID -> SwingUtilities.invokeLater { Player.toggle() }
                                NEXT_ID -> SwingUtilities.invokeLater { Player.next() }
                            }
                            // Button clicks are consumed here and are not passed on to the earlier
                            // procedure.
                            return 0L
                        }
                    }
                    // All other messages go to the saved earlier procedure. Until prev is set,
                    // they return 0.
                    return prev?.let { user.CallWindowProcW(it, hwnd, msg, w, l) } ?: 0L
                }
            }
            proc = cb // strong ref so the callback isn't GC'd
            // The return value is the replaced procedure, and the fallback above uses it.
            prev = user.SetWindowLongPtrW(h, GWLP_WNDPROC, cb)
            val startState = Player.now.value
            // A null Player state counts as not playing, so the button shows the play glyph.
            check(call(tb, ADD_BUTTONS, h, 3, buttons(startState?.playing ?: false)), "ThumbBarAddButtons")
            bar = tb
            // The first value of the flow is also collected, so the current state is sent once
            // more as an update. After that, only changes cause updates, and each one is sent back
            // to the executor thread.
            CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                Player.now.map { it?.playing ?: false }.distinctUntilChanged().collect { playing ->
                    thumbBarExecutor.execute {
                        // Update failures are dropped without logging.
                        runCatching { call(tb, UPDATE_BUTTONS, h, 3, buttons(playing)) }
                    }
                }
            }
            }.onFailure { Log.d("thumb bar: $it") }
        }
    }

    // THUMBBUTTON[3], stride 552, one flat Memory.
    private fun buttons(playing: Boolean): Memory {
        // Clearing sets every field the code doesn't write to zero, so the tooltip text ends in
        // zeros.
        val m = Memory(3 * BUTTON_SIZE); m.clear()
        listOf(Triple(BACK_ID, "back", "Previous"),
               Triple(PLAY_ID, if (playing) "pause" else "play", if (playing) "Pause" else "Play"),
               Triple(NEXT_ID, "next", "Next"))
            .forEachIndexed { i, (id, ic, tip) ->
                val o = i * BUTTON_SIZE
                m.setInt(o, THB_ICON or THB_TOOLTIP or THB_FLAGS)  // dwMask
                m.setInt(o + 4, id)                       // iId
                // If a key is missing, the lookup is null and a null handle is written.
                m.setPointer(o + 16, icons[ic])           // hIcon
                // The text is written as UTF-16 with a terminator and must end before offset 544.
                m.setWideString(o + 24, tip)              // szTip (offset 24)
                m.setInt(o + 544, 0)                      // dwFlags (offset 544)
            }
        return m
    }

    /** Draws a pixel-art glyph from [rows] into a 16x16 .ico file and loads it as an icon handle. */
    private fun icon(name: String, rows: List<String>): Pointer {
        val size = 16; val img = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
        // Example: 5 rows of 5 characters give 12/5 = 2, so the glyph is 10x10 and starts 3 pixels
        // in on each axis.
        val scale = ((size - 4) / rows.size).coerceAtMost((size - 4) / rows.maxOf { it.length }).coerceAtLeast(1)
        val ox = (size - scale * rows.maxOf { it.length }) / 2; val oy = (size - scale * rows.size) / 2
        rows.forEachIndexed { y, row -> row.forEachIndexed { x, c -> if (c == '#') for (dy in 0 until scale) for (dx in 0 until scale)
            img.setRGB(ox + x * scale + dx, oy + y * scale + dy, 0xFFF1F0EC.toInt()) } }
        val png = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        // A 6-byte header and a 16-byte entry take up the first 22 bytes. These describe one
        // 16x16, 32-bit image whose PNG data starts at offset 22.
        val ico = ByteBuffer.allocate(22 + png.size).order(ByteOrder.LITTLE_ENDIAN)
            .putShort(0).putShort(1).putShort(1).put(size.toByte()).put(size.toByte()).put(0).put(0)
            .putShort(1).putShort(32).putInt(png.size).putInt(22).put(png).array()
        // The file is written again on every start, overwriting the last copy.
        val file = File(Home.cache, "thumbbar-$name.ico").apply { parentFile.mkdirs(); writeBytes(ico) }
        return user.LoadImageW(null, WString(file.path), IMAGE_ICON, size, size, LR_LOADFROMFILE)
            ?: error("icon $name")
    }

    /** Call COM vtable slot [i] on object [o]. */
    private fun call(o: Pointer, i: Int, vararg args: Any?): Int =
        Function.getFunction(o.getPointer(0).getPointer(i.toLong() * Native.POINTER_SIZE))
            .invokeInt(arrayOf(o, *args))

    /**
     * Only negative HRESULTs fail, so positive success codes pass.
     */
    private fun check(hr: Int, what: String) { if (hr < 0) error("$what: 0x%08x".format(hr)) }

    /** Build a mixed-endian GUID Memory from its canonical string. */
    private fun guid(s: String): Memory {
        val h = s.replace("-", "")
        return Memory(16).apply {
            // Eight hex digits can be larger than Int.MAX_VALUE, so they are parsed as Long first.
            // Memory writes the first three fields in native order, while Data4 keeps the bytes in
            // string order.
            setInt(0, h.substring(0, 8).toLong(16).toInt())       // Data1
            setShort(4, h.substring(8, 12).toInt(16).toShort())   // Data2
            setShort(6, h.substring(12, 16).toInt(16).toShort())  // Data3
            for (i in 0 until 8) setByte(8 + i.toLong(), h.substring(16 + i * 2, 18 + i * 2).toInt(16).toByte()) // Data4
        }
    }
}
