/*
 * choose finds an owner window handle on the calling thread, runs the COM dialog on a daemon
 * thread, and hands the result back on the Swing event thread. show initializes COM, creates the
 * dialog, and sets its options, title and start folder. It then shows the dialog and reads the
 * chosen path, releasing every COM object and the path string in nested finally blocks. call
 * invokes interface methods by raw vtable index, and guid builds the GUID structs that creation
 * needs.
 */
package app.ink.music

import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.ptr.PointerByReference

// A native Windows folder picker: IFileOpenDialog with FOS_PICKFOLDERS, called over JNA
// into ole32/shell32. Any failure falls back to the caller's own picker.
internal object WinFolder {
    fun choose(title: String, from: java.io.File?, otherwise: () -> java.io.File?, picked: (java.io.File?) -> Unit) {
        // The dialog is owned by the active window, else by the main frame; with neither it runs unowned.
        val owner = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
            ?: java.awt.Frame.getFrames().firstOrNull { it.isDisplayable && it.title == "ink music" }
        // If the handle cannot be obtained, hwnd becomes null and the dialog runs unowned.
        val hwnd = owner?.let { runCatching { Native.getWindowPointer(it) }.getOrNull() }
        // show initializes COM as single-threaded on this new thread, separate from the caller's
        // thread.
        Thread({
            runCatching { show(title, from, hwnd) }
                .onSuccess { it?.let { f -> javax.swing.SwingUtilities.invokeLater { picked(f) } } }
                .onFailure {
                    Log.d("folder picker: $it")
                    // Fall back to the other picker.
                    javax.swing.SwingUtilities.invokeLater { otherwise()?.let(picked) }
                }
        }, "ink-folder-picker").apply { isDaemon = true }.start()
    }

    /**
     * The libraries are loaded on first use inside show, so a load failure is caught by
     * runCatching in choose and takes the fallback.
     */
    private val ole by lazy { Native.load("ole32", Ole32::class.java) }
    private val shell by lazy { Native.load("shell32", Shell32::class.java) }

    private fun show(title: String, from: java.io.File?, owner: Pointer?): java.io.File? {
        // A positive S_FALSE means the thread was already initialized, and a negative code means a
        // mode conflict; only non-negative results are balanced by CoUninitialize.
        val began = ole.CoInitializeEx(null, APARTMENT_THREADED)
        try {
            val out = PointerByReference()
            check(ole.CoCreateInstance(guid(CLSID_FILE_OPEN_DIALOG), null, INPROC_SERVER, guid(IID_FILE_OPEN_DIALOG), out), "FileOpenDialog")
            val dialog = out.value
            try {
                val options = com.sun.jna.ptr.IntByReference()
                check(call(dialog, GET_OPTIONS, options), "GetOptions")
                // Existing options are kept and OR-ed with the two flags, so options of 0 become
                // 0x60.
                check(call(dialog, SET_OPTIONS, options.value or PICK_FOLDERS or FORCE_FILESYSTEM), "SetOptions")
                call(dialog, SET_TITLE, WString(title))
                if (from?.isDirectory == true) {
                    val start = PointerByReference()
                    // A start folder that cannot be parsed is skipped, and the dialog opens at its
                    // default location.
                    if (shell.SHCreateItemFromParsingName(WString(from.path), null, guid(IID_SHELL_ITEM), start) >= 0) {
                        call(dialog, SET_FOLDER, start.value)
                        release(start.value)
                    }
                }
                // Show blocks this thread until the dialog closes; a cancel returns null without
                // reading a result, and any other failure throws.
                when (val shown = call(dialog, SHOW, owner)) {
                    CANCELLED -> return null
                    else -> check(shown, "Show")
                }
                val item = PointerByReference()
                check(call(dialog, GET_RESULT, item), "GetResult")
                try {
                    val path = PointerByReference()
                    // The path string comes from the COM task allocator, so it is freed with
                    // CoTaskMemFree after being copied into a Java String.
                    check(call(item.value, GET_DISPLAY_NAME, SIGDN_FILESYSPATH, path), "GetDisplayName")
                    try { return java.io.File(path.value.getWideString(0)) }
                    finally { ole.CoTaskMemFree(path.value) }
                } finally { release(item.value) }
            } finally { release(dialog) }
        } finally {
            if (began >= 0) ole.CoUninitialize()
        }
    }

    // COM vtable slots of IFileOpenDialog and IShellItem, and the flags and ids passed to them.
    private const val SHOW = 3
    private const val SET_OPTIONS = 9
    private const val GET_OPTIONS = 10
    private const val SET_FOLDER = 12
    private const val SET_TITLE = 17
    private const val GET_RESULT = 20
    /**
     * Unlike the other slots, which index IFileOpenDialog's vtable, this one indexes IShellItem's.
     */
    private const val GET_DISPLAY_NAME = 5
    private const val PICK_FOLDERS = 0x20
    private const val FORCE_FILESYSTEM = 0x40
    private const val SIGDN_FILESYSPATH = -2147123200
    private const val INPROC_SERVER = 1
    private const val APARTMENT_THREADED = 2
    private const val CANCELLED = -2147023673 // HRESULT_FROM_WIN32(ERROR_CANCELLED)
    private const val CLSID_FILE_OPEN_DIALOG = "dc1c5a9c-e88a-4dde-a5a1-60f82a20aef7"
    private const val IID_FILE_OPEN_DIALOG = "d57c7288-d4ad-4768-be02-9d969532d960"
    private const val IID_SHELL_ITEM = "43826d1e-e718-42ee-bc55-a1e261c37bfe"

    // Calls vtable slot [index] of a COM object, passing the object itself first.
    private fun call(obj: Pointer, index: Int, vararg args: Any?): Int {
        val vtable = obj.getPointer(0)
        // The object's first word points to its vtable, and each slot is one pointer wide, so slot
        // 9 sits at byte 72 on 64-bit.
        val fn = vtable.getPointer(index.toLong() * Native.POINTER_SIZE)
        // The object goes first as the implicit this argument, and every result is read as a
        // 32-bit HRESULT.
        return com.sun.jna.Function.getFunction(fn).invokeInt(arrayOf(obj, *args))
    }

    private fun release(obj: Pointer?) {
        if (obj != null) call(obj, 2) // IUnknown::Release
    }

    private fun check(hr: Int, what: String) {
        // A negative HRESULT throws IllegalStateException with the code in hex, which reaches
        // runCatching in choose and triggers the fallback.
        check(hr >= 0) { "$what: 0x%08x".format(hr) }
    }

    // Lays out a GUID string in memory as a COM GUID struct.
    private fun guid(s: String): Memory {
        // The first three groups are written as one 32-bit and two 16-bit integers in native byte
        // order, and the last 16 hex digits as bytes in text order.
        val h = s.replace("-", "")
        val m = Memory(16)
        // The group is parsed as a Long because an 8-digit group above 7fffffff overflows Int
        // parsing; toInt then keeps the low 32 bits.
        m.setInt(0, h.substring(0, 8).toLong(16).toInt())
        m.setShort(4, h.substring(8, 12).toInt(16).toShort())
        m.setShort(6, h.substring(12, 16).toInt(16).toShort())
        for (i in 0 until 8) m.setByte(8 + i.toLong(), h.substring(16 + i * 2, 18 + i * 2).toInt(16).toByte())
        return m
    }

    private interface Ole32 : Library {
        fun CoInitializeEx(reserved: Pointer?, model: Int): Int
        fun CoUninitialize()
        fun CoCreateInstance(clsid: Pointer, outer: Pointer?, context: Int, iid: Pointer, out: PointerByReference): Int
        fun CoTaskMemFree(p: Pointer?)
    }

    private interface Shell32 : Library {
        fun SHCreateItemFromParsingName(path: WString, bindContext: Pointer?, iid: Pointer, out: PointerByReference): Int
    }
}
