/*
 * Loads libmpv through JNA, then creates and initializes one player handle from the given options.
 * It exposes commands, property reads and writes, property observers and hooks on that handle.
 * Calls that touch the handle go through using, apart from next: using holds the read lock and
 * returns a fallback once close has destroyed the handle. next blocks in mpv_wait_event and turns
 * the raw event into an Event value. Each Hook it returns has to be answered with proceed, and
 * close must be the last call.
 */
package app.ink.music

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import java.io.File
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.withLock

/**
 * Thin wrapper over libmpv's client API.
 */
class Mpv(options: Map<String, String>) {

    /**
     * These are the values next returns; any event it has no case for gives null instead.
     */
    sealed interface Event

    /**
     * When mpv gives no end-file data, next builds Ended(EOF), so reason and error are both EOF.
     */
    data class Ended(val reason: Int, val error: Int = EOF) : Event
    data object Loaded : Event
    /**
     * value is a String, Boolean, Long or Double, chosen by the observed format, or null.
     */
    data class Changed(val name: String, val value: Any?) : Event
    data object Shutdown : Event

    /**
     * A hook mpv is waiting on; answer it with proceed(id).
     */
    data class Hook(val name: String, val id: Long) : Event

    /**
     * Initializers and init blocks run in declaration order, so the library is loaded before the
     * locale is set and the handle is created.
     */
    internal val api = load()

    /**
     * mpv needs the C numeric locale; it is left alone on Windows.
     */
    init {
        // runCatching ignores a missing libc or a failed setlocale, and construction goes on.
        if (!System.getProperty("os.name").startsWith("Windows")) runCatching {
            // LC_NUMERIC is 4 on macOS and 1 on glibc.
            Native.load("c", Libc::class.java).setlocale(
                if (Home.mac) 4 else 1, "C")
        }
    }

    internal val h: Pointer = api.mpv_create() ?: error("libmpv wouldn't start")

    init {
        // The status of each option is not checked; only a failed mpv_initialize stops
        // construction.
        options.forEach { (k, v) -> api.mpv_set_option_string(h, k, v) }
        if (api.mpv_initialize(h) < 0) {
            api.mpv_terminate_destroy(h)
            error("libmpv wouldn't initialize")
        }
    }

    /**
     * This does not use the handle, so it still answers after close; if the native call fails,
     * code -5 gives the text "error -5".
     */
    fun errorText(code: Int): String = runCatching { api.mpv_error_string(code) }.getOrDefault("error $code")

    /**
     * Calls take the read side; close() takes the write side, so the handle
     * isn't freed under a call. After close, calls return their fallback.
     */
    private val lock = ReentrantReadWriteLock()

    /**
     * This is set once, under the write lock, and is never reset.
     */
    @Volatile
    private var closed = false

    /**
     * Read locks do not exclude each other, so calls from several threads run together, and close
     * waits for all of them to leave.
     */
    private inline fun <T> using(none: T, call: () -> T): T =
        lock.readLock().withLock { if (closed) none else call() }

    /**
     * mpv reads a null-terminated array, so command("loadfile", path) is sent as [loadfile, path,
     * null].
     */
    fun command(vararg args: String): Int =
        using(-1) { api.mpv_command(h, arrayOf(*args, null)) }

    /** Doesn't wait for mpv to run the command. */
    fun commandAsync(vararg args: String) {
        // The status returned by mpv is discarded, and after close nothing is sent.
        using(Unit) { api.mpv_command_async(h, 0, arrayOf(*args, null)) }
    }

    fun set(name: String, value: String): Int =
        using(-1) { api.mpv_set_property_string(h, name, value) }

    fun get(name: String): String? = using(null) {
        // This return leaves get directly, and the inline lock helpers still release the read
        // lock.
        val p = api.mpv_get_property_string(h, name) ?: return null
        try {
            p.getString(0, "UTF-8")
        } finally {
            // mpv allocated the string, so it goes back through mpv_free, even if decoding throws.
            api.mpv_free(p)
        }
    }

    /**
     * Use STRING, FLAG, INT64 or DOUBLE as the format; any other format reaches next as a null
     * value.
     */
    fun observe(name: String, format: Int): Int =
        using(-1) { api.mpv_observe_property(h, 0, name, format) }

    fun hook(name: String): Int = using(-1) { api.mpv_hook_add(h, 0, name, 0) }

    /**
     * id comes from a Hook event; after close this returns -1 and answers nothing.
     */
    fun proceed(id: Long) = using(-1) { api.mpv_hook_continue(h, id) }

    /**
     * A negative timeout waits until an event arrives, and 0 returns at once.
     */
    fun next(timeout: Double = -1.0): Event? {
        val e = api.mpv_wait_event(h, timeout)
        return when (e.getInt(0)) {
            SHUTDOWN -> Shutdown
            END_FILE -> e.getPointer(16)?.let { Ended(it.getInt(0), it.getInt(4)) } ?: Ended(EOF)
            FILE_LOADED -> Loaded
            HOOK -> e.getPointer(16)?.let { Hook(it.getPointer(0).getString(0, "UTF-8"), it.getLong(8)) }
            PROPERTY_CHANGE -> {
                val p = e.getPointer(16) ?: return null
                val name = p.getPointer(0).getString(0, "UTF-8")
                // Null data gives Changed(name, null).
                val data = p.getPointer(16)
                // Unknown formats come through as null.
                Changed(name, data?.let { d ->
                    when (p.getInt(8)) {
                        STRING -> d.getPointer(0)?.getString(0, "UTF-8")
                        // The flag is a C int, so any nonzero value becomes true.
                        FLAG -> d.getInt(0) != 0
                        INT64 -> d.getLong(0)
                        DOUBLE -> d.getDouble(0)
                        else -> null
                    }
                })
            }
            else -> null
        }
    }

    fun close() {
        // Taking the write lock waits for every call in flight, and the flag makes a second close
        // do nothing.
        lock.writeLock().withLock {
            if (closed) return
            closed = true
            api.mpv_terminate_destroy(h)
        }
    }

    companion object {
        // mpv_format values
        const val STRING = 1
        const val FLAG = 3
        const val INT64 = 4
        const val DOUBLE = 5

        // mpv_end_file_reason values
        const val EOF = 0
        const val STOP = 2
        const val ERROR = 4

        /**
         * Tries the bundled library first, then system names.
         */
        private fun load(): MpvApi {
            // When this property is unset, only system names are tried.
            val dir = System.getProperty("compose.application.resources.dir")
            val bundled = dir?.let {
                // The first file that exists wins, so libmpv.2.dylib is picked before
                // libmpv.dylib.
                listOf("libmpv.2.dylib", "libmpv.dylib", "libmpv.so.2", "libmpv-2.dll", "mpv-2.dll")
                    .map { n -> File(it, n) }.firstOrNull { it.exists() }
            }
            // Names are tried in this order; listOfNotNull drops the bundled entry when no file
            // was found.
            val names = listOfNotNull(
                bundled?.path,
                "mpv",
                "libmpv.so.2",
                "libmpv.so.1",
                "/opt/homebrew/lib/libmpv.dylib",
                "/usr/local/lib/libmpv.dylib",
                "libmpv-2",
                "mpv-2",
            )
            var last: Throwable? = null
            for (n in names) try {
                // Without this, MpvApi's String arguments use the platform default encoding.
                return Native.load(n, MpvApi::class.java, mapOf(Library.OPTION_STRING_ENCODING to "UTF-8"))
            } catch (e: UnsatisfiedLinkError) {
                // The last link error is kept as the cause of the final exception.
                last = e
            }
            throw IllegalStateException("libmpv isn't here", last)
        }

        /**
         * These are the mpv_event_id values that next handles.
         */
        private const val SHUTDOWN = 1
        private const val END_FILE = 7
        private const val FILE_LOADED = 8
        private const val PROPERTY_CHANGE = 22
        private const val HOOK = 25
    }
}
