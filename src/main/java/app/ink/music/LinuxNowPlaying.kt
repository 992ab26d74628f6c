/*
 * Publishes the app's player on the D-Bus session bus as an MPRIS media player, using gio loaded
 * through JNA. start runs setUp on its own daemon thread. setUp registers both interfaces at PATH
 * through one callback table, claims NAME, and then that thread blocks in a gio main loop that
 * delivers incoming calls and property reads. Once setup succeeds, a coroutine on the single
 * ink-mpris thread follows Player.now, writes cover art to the cache and broadcasts
 * PropertiesChanged. Commands from the bus never touch the player directly; they are queued onto
 * the Swing thread.
 */
package app.ink.music

import com.sun.jna.Callback
import com.sun.jna.CallbackReference
import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.StringArray
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object LinuxNowPlaying {
    /**
     * Bound only inside setUp; every other use is reached after setup succeeded, either through
     * the registered callbacks or behind a non-null bus.
     */
    internal lateinit var gio: Gio

    /**
     * Written on the bus thread when setup succeeds and cleared by stop; volatile because other
     * threads read it. Null means no signals are sent.
     */
    @Volatile
    private var bus: Pointer? = null
    /**
     * Single thread that runs the Player.now collector and the Seeked signals, so show calls never
     * overlap one another.
     */
    private val one = Executors.newSingleThreadExecutor { Thread(it, "ink-mpris").apply { isDaemon = true } }.asCoroutineDispatcher()
    private val scope = CoroutineScope(SupervisorJob() + one)
    /**
     * Keeps the JNA callbacks and the vtable memory strongly reachable; gio holds only raw
     * pointers to them, and JNA frees a callback's native stub once its Java object is collected.
     */
    private val held = ArrayList<Any>()
    /**
     * Key of the song whose cover was last handled, paired with the file holding it; written on
     * the ink-mpris thread and read on the bus thread when Metadata is built.
     */
    @Volatile
    private var shownCover: String? = null
    @Volatile
    private var coverFile: File? = null
    /**
     * Created at the end of setUp and run on the same thread right after.
     */
    private var loop: Pointer? = null

    /**
     * done runs once setup has finished, whether it worked or not; a setup exception is logged and
     * counts as false.
     */
    fun start(done: () -> Unit) {
        // Hands the setup result from the bus thread to the coroutine below.
        val ready = CompletableFuture<Boolean>()
        Thread(
            {
                val ok = runCatching(::setUp).onFailure {
                    Log.d("mpris: $it")
                }.getOrDefault(false)
                ready.complete(ok)
                // g_main_loop_run blocks this thread for as long as the loop runs, dispatching the
                // bus callbacks registered in setUp.
                if (ok) runCatching { loop?.let { gio.g_main_loop_run(it) } }.onFailure { Log.d("mpris: $it") }
            },
            "ink-mpris-bus",
        ).apply {
            isDaemon = true

            start()
        }
        // Once set up, repeat, shuffle and volume are announced beside each shown song, and done
        // runs once a song has been shown.
        scope.launch { watchNowPlaying(ready, done) }
    }

    /**
     * Does nothing before a successful setup or after an earlier stop.
     */
    fun stop() {
        val c = bus ?: return
        runCatching {
            // Broadcasts the current PlaybackStatus while bus is still set, because changed
            // returns early once it is cleared.
            changed(player , "PlaybackStatus")

            // Gives up the well-known name with a 500 ms timeout; any failure is swallowed by
            // runCatching, so bus is still cleared.
            gio.g_dbus_connection_call_sync(
                c,
                "org.freedesktop.DBus",
                "/org/freedesktop/DBus",
                "org.freedesktop.DBus",
                "ReleaseName",
                tuple(gio.g_variant_new_string(NAME)),
                null,
                0,
                500,
                null,
                null,
            )?.let(gio::g_variant_unref)
        }

        // From here on, moved, changed and later stop calls return at once.
        bus = null
    }

    /**
     * Tells clients the position jumped, sending Player.position times 1000 as MPRIS microseconds,
     * so 61_500 becomes 61_500_000.
     */
    fun moved() {
        val c = bus ?: return
        scope.launch { emitSeeked(c) }
    }

    /**
     * Runs on the ink-mpris-bus thread. It returns false at the first step that fails, which
     * leaves bus null so the rest of the object stays inactive.
     */
    private fun setUp(): Boolean {
        // Removes cover files left in the cache by an earlier run; cover() writes them under this
        // prefix.
        Home.cache.listFiles { f -> f.name.startsWith("mpris-cover-") }?.forEach { it.delete() }

        gio = Native.load("gio-2.0" , Gio ::class.java, mapOf(Library.OPTION_STRING_ENCODING to "UTF-8" ))
        // Element types for a{sv} dictionaries and string arrays, used by array() for Metadata and
        // PropertiesChanged.
        entryType = gio.g_variant_type_new("{sv}")
        stringType = gio.g_variant_type_new("s")

        val context = gio.g_main_context_new()
        // The context is made thread-default before the connection and registrations, so gio
        // dispatches their callbacks in it, and the loop created below runs it on this thread.
        gio.g_main_context_push_thread_default(context)
        val c = gio.g_bus_get_sync(2, null, null) ?: return Log.d("mpris: no session bus").let { false}

        val info = gio.g_dbus_node_info_new_for_xml(XML, null) ?: return false

        val table = vtable()
        for (iface in listOf(root, player)) {
            val node = gio.g_dbus_node_info_lookup_interface(info, iface) ?: return false
            // Both interfaces share one vtable, so the callbacks tell them apart only by method
            // and property name.
            if (gio.g_dbus_connection_register_object(c, PATH, node, table, null, null, null) == 0) {
                Log.d("mpris: $iface not registered")
                return false
            }
        }
        // Asks the bus daemon for NAME, blocking up to two seconds.
        val reply = gio.g_dbus_connection_call_sync(
            c,
            "org.freedesktop.DBus",
            "/org/freedesktop/DBus",
            "org.freedesktop.DBus",
            "RequestName",
            tuple(gio.g_variant_new_string(NAME), gio.g_variant_new_uint32(4)),
            null,
            0,
            2_000,
            null,
            null,
        ) ?: return false

        // The reply is a one-element tuple whose uint32 child is the result code; the child is
        // unreffed once read, then the reply.
        val code = gio.g_variant_get_child_value(reply, 0).let { v -> gio.g_variant_get_uint32(v).also { gio.g_variant_unref(v) } }

        gio.g_variant_unref(reply)
        // Only codes 1 and 4 count as success; any other code is logged as the name being taken
        // and setup stops.
        if (code != 1 && code != 4) return Log.d("mpris: $NAME taken ($code)").let { false }

        // Set last, so loop and bus are non-null only when every step above worked.
        loop = gio.g_main_loop_new(context, 0)
        bus = c
        Log.d("mpris: on the bus as $NAME")

        return true
    }

    /**
     * Builds gio's interface vtable in native memory as 11 zeroed pointer slots. Method call,
     * property get and property set fill the first three slots, and the rest stay null.
     */
    private fun vtable(): Pointer {
        // Any exception from answer, including a missing params pointer, becomes a Failed D-Bus
        // error reply carrying the exception text.
        val call = MethodCall { _, _, _, _, method, params, inv, _ ->
            runCatching { answer(method ?: "", params, inv) }.onFailure {
                Log.d("mpris: $method, $it")
                gio.g_dbus_method_invocation_return_dbus_error(inv, "org.freedesktop.DBus.Error.Failed", it.toString())
            }
        }
        // A failure is logged and yields null, the same result as an unknown property.
        val get = GetProperty { _, _, _, iface, name, _, _ ->
            runCatching { property(iface ?: "", name ?: "") }.onFailure { Log.d("mpris: $name, $it") }.getOrNull()
        }
        // Returns 1 only when set accepted the property; null values, unknown names and exceptions
        // all give 0.
        val set = SetProperty { _, _, _, _, name, value, _, _ ->
            if (value == null) return@SetProperty 0

            val ok = runCatching { set(name ?: "", value) }.getOrDefault(false)
            if (ok) 1 else 0
        }
        val vt = Memory(11L * Native.POINTER_SIZE).apply { clear() }

        listOf(call, get, set).forEachIndexed { i, cb -> vt.setPointer(i.toLong() * Native.POINTER_SIZE, CallbackReference.getFunctionPointer(cb)) }
        held.addAll(listOf(call, get, set, vt))
        return vt
    }

    /**
     * Runs on the bus thread. Every accepted method gets an empty success reply at the bottom,
     * sent at once while the player action waits on the Swing thread. OpenUri and unknown names
     * return early with an error instead.
     */
    private fun answer(method: String, params: Pointer?, inv: Pointer) {
        val playing = Player.now.value?.playing == true

        when (method) {
            "Raise" -> answerUi(method) { raise() }
            "Quit" -> answerUi(method) { quit() }
            "Play" -> answerUi(method) {
                // Toggles only when not already playing, so Play never pauses.
                if (Player.now.value?.playing != true) Player.toggle()
            }
            "Next" -> answerUi(method) { Player.next() }
            "Stop", "Pause" -> answerUi(method) {
                // Stop is treated as Pause: it toggles only while playing, so it never starts
                // playback.
                if (Player.now.value?.playing == true) Player.toggle()
            }
            "OpenUri" -> return gio.g_dbus_method_invocation_return_dbus_error(
                inv,
                "org.freedesktop.DBus.Error.NotSupported",
                "ink music opens nothing by address",
            )

            "PlayPause" -> answerUi(method) { Player.toggle() }
            "Seek" -> {
                // The offset arrives in microseconds and is divided by 1000. If the song is not
                // seekable, the call is ignored but still answered with success.
                val by = answerLong(params, 0) / 1_000
                if (seekable()) {
                    answerUi(method) {
                        // Computed on the Swing thread from the position at that moment. With
                        // position 190_000, duration 200_000 and offset 20_000_000, the target is
                        // 210_000, past the end, so the next song plays. An offset of -250_000_000
                        // gives -60_000, which is clamped to 0.
                        val target = Player.position.value + by
                        val length = Player.now.value?.duration ?: 0L

                        if (target >= length && length > 0L) Player.next() else Player.seek(target.coerceAtLeast(0L))
                    }
                }
            }
            "Previous" -> answerUi(method) { Player.previous() }
            "SetPosition" -> {
                // TrackId must match the id reported in Metadata and the position must lie in
                // 0..duration; otherwise nothing happens, though the caller still gets a success
                // reply.
                val track = answerText(params, 0)
                val to = answerLong(params, 1) / 1_000
                val n = Player.now.value
                if (seekable() && n != null && track == trackId(n.song) && to in 0L..n.duration) {
                    answerUi(method) { Player.seek(to) }
                }
            }
            else -> {
                gio.g_dbus_method_invocation_return_dbus_error(inv,
                    "org.freedesktop.DBus.Error.UnknownMethod",
                    method,
                )
                return
            }
        }

        gio.g_dbus_method_invocation_return_value(inv, null)
    }

    /**
     * Runs on the Swing thread through answerUi; when no main window exists, only the mini close
     * and the un-minimize take effect.
     */
    private fun raise() {
        if (Mini.on.value) Mini.close()

        Win.state?.isMinimized = false
        with(Win.window) {
            if (this == null) return@with

            isVisible = true
            toFront()
            requestFocus()
        }
    }

    /**
     * Stations and songs without a positive duration cannot be sought; CanSeek, Seek and
     * SetPosition all use this test.
     */
    private fun seekable(): Boolean {
        val it = Player.now.value
        return it != null && !it.song.station && it.duration > 0L
    }

    /**
     * Builds a fresh GVariant for one property from live player state. It serves Get on the bus
     * thread and changed on the caller's thread, and returns null after logging for names it does
     * not serve.
     */
    private fun property(iface: String, name: String): Pointer? {
        val n = Player.now.value
        return when (name) {
            "Identity" -> gio.g_variant_new_string("ink music")
            "DesktopEntry" -> gio.g_variant_new_string(DESKTOP)
            "CanQuit", "CanRaise" -> boolVariant(true)
            "HasTrackList" -> boolVariant(false)
            "SupportedUriSchemes", "SupportedMimeTypes" -> gio.g_variant_new_strv(null, 0L)
            "PlaybackStatus" -> gio.g_variant_new_string(status())
            "LoopStatus" -> gio.g_variant_new_string(
                when (Player.repeat.value.toInt()) {
                    // Repeat values 1 and 2 map to Playlist and Track; any other value reads as
                    // None.
                    1 -> "Playlist"
                    2 -> "Track"
                    else -> "None"
                },
            )
            "Rate", "MinimumRate", "MaximumRate" -> gio.g_variant_new_double(1.0)
            "Shuffle" -> boolVariant(Player.shuffle.value)
            "Metadata" -> metadata(n)
            "Volume" -> gio.g_variant_new_double(if (Player.muted.value) 0.0 else Player.volume.value.toDouble() / 100.0 )
            "Position" -> gio.g_variant_new_int64(if (n == null || n.song.station) 0L else Player.position.value * 1_000L)
            "CanGoNext", "CanGoPrevious", "CanPlay", "CanPause" -> boolVariant(n != null)
            "CanSeek" -> boolVariant(seekable())
            "CanControl" -> boolVariant(true)
            else -> return Log.d("mpris: asked for $iface.$name").let { null }
        }
    }

    /**
     * Returns true as soon as the change is queued; the Swing work runs later and setUi swallows
     * its failures.
     */
    private fun set(name: String, value: Pointer): Boolean {
        when (name) {
            "Volume" -> {
                val v = gio.g_variant_get_double(value)
                // The value is clamped to 0..1, scaled and truncated: 0.456 becomes 45 and 1.7
                // becomes 100.
                setUi { Player.volume((v.coerceIn(0.0, 1.0) * 100).toInt()) }
                return true
            }
            "Shuffle" -> {
                val on = gio.g_variant_get_boolean(value) != 0
                setUi {
                    // Player.shuffle() flips the state, so it is called only when the requested
                    // value differs.
                    if (Player.shuffle.value != on) Player.shuffle()
                }
                return true
            }

            "LoopStatus" -> {
                val s = gio.g_variant_get_string(value, null)
                // Any other string, None included, maps to 0.
                val to = if (s == "Playlist" ) 1 else if (s == "Track" ) 2 else 0
                // Repeat cycles through its three modes, so two steps reach any of them.
                setUi {
                    repeat(2) {
                        if (Player.repeat.value.toInt() != to) Player.repeat()
                    }
                }
                return true
            }

            "Rate" -> return true
            else -> return false
        }
    }

    /**
     * Nothing loaded means Stopped; otherwise the playing flag chooses between Playing and Paused.
     */
    private fun status(): String {
        val it = Player.now.value
        return if (it == null) "Stopped" else if (it.playing) "Playing" else "Paused"
    }

    // D-Bus object path elements may only hold [A-Za-z0-9_].
    private fun trackId(s: Song): String {
        // ASCII letters and digits are kept and every other character, non-ASCII letters included,
        // becomes an underscore, so "ab-12" turns into "ab_12". An empty id gives "none".
        val id = s.id.map { c -> if (c.isLetterOrDigit() && c.code < 0x80 ) c else '_' }.joinToString( "")

        return "/app/ink/music/track/${if (id.isEmpty()) "none" else id}"
    }

    /**
     * Always returns an a{sv} array, which is empty when nothing is loaded.
     */
    private fun metadata(n: Player.Now?): Pointer {
        if (n == null) return array(entryType, emptyList())

        val s = n.song
        // For a station, what is on air stands in for the song's title and artist.
        val air = Player.onAir.value

        // A station without on-air data falls back to its own title and artist fields, and an
        // on-air entry without an artist shows the station's title as the artist.
        val (title, artist) = if (s.station && air != null) air.title to (air.artist ?: s.title) else s.title to s.artist
        val entries = ArrayList<Pointer>()
        metadataPut(entries, "mpris:trackid", gio.g_variant_new_object_path(trackId(s)))
        metadataPut(entries, "xesam:title", gio.g_variant_new_string(title))
        if (artist.isNotBlank()) metadataPut(entries, "xesam:artist", metadataList(artist))

        // A station reports its own title as the album; album artist, track number and length are
        // left out for stations.
        val album = if (s.station) s.title else s.album
        if (album.isNotBlank()) metadataPut(entries, "xesam:album", gio.g_variant_new_string(album))
        if (!s.station && s.albumArtist.isNotBlank()) metadataPut(entries, "xesam:albumArtist", metadataList(s.albumArtist))
        if (!s.station && s.track > 0) metadataPut(entries, "xesam:trackNumber", gio.g_variant_new_int32(s.track))
        // Duration is multiplied by 1000 into microseconds, as Position is.
        if (!s.station && n.duration > 0L) metadataPut(entries, "mpris:length", gio.g_variant_new_int64(n.duration * 1_000L))

        // The cover file is offered only when it was written for this song's key, so a file made
        // for another song is not reported.
        coverFile?.takeIf { shownCover == keyOf(s) }?.let {
            metadataPut(entries, "mpris:artUrl", gio.g_variant_new_string( it.toPath().toUri().toASCIIString()))
        }

        return array(entryType, entries)
    }

    /**
     * Songs with the same album id and art share a key, so moving between tracks of one album does
     * not rewrite the cover.
     */
    private fun keyOf(s : Song) = s.albumId + (s.art ?: "")

    /**
     * Called on the ink-mpris thread for every Player.now value, null included. The cover is
     * updated first so that the Metadata sent next already carries the new artUrl.
     */
    internal suspend fun show(n: Player.Now?) {
        if (n != null && keyOf(n.song ) != shownCover) cover(n.song)

        changed(
            player ,
            "PlaybackStatus", "Metadata",
            "CanSeek", "CanGoNext", "CanGoPrevious", "CanPlay", "CanPause",
        )
    }

    // Writes the song's cover to a fresh cache file and drops the previous one.
    private suspend fun cover(s: Song) {
        // coverBytes runs on the IO dispatcher. A null result leaves no file and so no artUrl, yet
        // the key is still recorded, so the same key is not tried again.
        val art = withContext( Dispatchers.IO ) { coverBytes(s) }
        val part = art?.let {
            // Each write gets a new name, so every cover has its own file URI, different from the
            // previous one.
            File(Home.cache, "mpris-cover-${System.nanoTime()}.jpg").also { f -> withContext( Dispatchers.IO ) { f.writeBytes(it) } }
        }

        val old = coverFile

        coverFile = part
        shownCover = keyOf(s )

        // The old file is deleted only after both fields point at the new state.
        old?.let { f -> scope.launch { f.delete() } }
    }

    // Sends PropertiesChanged with the current values of the named properties.
    internal fun changed(iface: String, vararg names: String) {
        // Silent before setup and after stop.
        val c = bus ?: return
        // Names for which property returns null are dropped, so the dictionary holds only values
        // that could be built.
        val entries = names.mapNotNull { n ->
            property(iface, n)?.let { gio.g_variant_new_dict_entry(gio.g_variant_new_string(n), gio.g_variant_new_variant(it)) }
        }

        // The invalidated-properties list is always empty, because every value is sent in full.
        gio.g_dbus_connection_emit_signal(
            c,
            null,
            PATH,
            "org.freedesktop.DBus.Properties",
            "PropertiesChanged",
            tuple(gio.g_variant_new_string(iface), array(entryType, entries), array(stringType, emptyList())),
            null,
        )
    }

    /**
     * An empty list is passed as null children with count 0, which yields an empty array of the
     * given type.
     */
    private fun array(type: Pointer, v: List<Pointer>): Pointer = gio.g_variant_new_array(type, if (v.isNotEmpty()) v.toTypedArray() else null, v.size.toLong())

    /**
     * Parameters of calls and bodies of signals are always passed to gio as one tuple.
     */
    internal fun tuple(vararg v: Pointer): Pointer = gio.g_variant_new_tuple(v.asList().toTypedArray(), v.size.toLong())

    // Runs a player call on the Swing thread, logging any failure.
    private fun answerUi(method: String, f: () -> Unit) = SwingUtilities.invokeLater {
        runCatching(f ).onFailure { Log.d("mpris: $method, $it") }
    }

    /**
     * Like answerUi, but failures are discarded without logging.
     */
    private fun setUi(f: () -> Unit) = SwingUtilities.invokeLater { runCatching(f) }

    private fun metadataPut(entries: MutableList<Pointer>, key: String, v: Pointer) {
        entries += gio.g_variant_new_dict_entry(gio.g_variant_new_string(key), gio.g_variant_new_variant(v))
    }

    /**
     * A single artist string becomes a one-element string array, the type MPRIS uses for
     * xesam:artist and xesam:albumArtist.
     */
    private fun metadataList(vararg v: String): Pointer = gio.g_variant_new_strv(StringArray(arrayOf(*v)), v.size.toLong())

    private fun boolVariant(v: Boolean): Pointer = gio.g_variant_new_boolean(if (v) 1 else 0)

    /**
     * Reads child i of the parameter tuple as int64 and releases the child. A null params pointer
     * throws, and the method-call callback turns that into an error reply.
     */
    private fun answerLong(params: Pointer?, i: Long): Long {
        val v = gio.g_variant_get_child_value(params!!, i)
        val value = gio.g_variant_get_int64(v)
        gio.g_variant_unref(v)
        return value
    }

    /**
     * Works like answerLong for a string child; JNA turns the returned char pointer into a Kotlin
     * String before the child is unreffed.
     */
    private fun answerText(params: Pointer?, i: Long): String {
        val v = gio.g_variant_get_child_value(params!!, i)
        val value = gio.g_variant_get_string(v, null)
        gio.g_variant_unref(v)
        return value
    }

    /**
     * Parameter order follows gio's method-call callback; inv is the invocation that receives the
     * reply.
     */
    private fun interface MethodCall : Callback {
        fun invoke(c: Pointer?, sender: String?, path: String?, iface: String?, method: String?, params: Pointer?, inv: Pointer, data: Pointer?)
    }

    private fun interface GetProperty : Callback {
        fun invoke(c: Pointer?, sender: String?, path: String?, iface: String?, name: String?, error: Pointer?, data: Pointer?): Pointer?
    }

    /**
     * The Int result is a gboolean: nonzero when the value was accepted.
     */
    private fun interface SetProperty : Callback {
        fun invoke(c: Pointer?, sender: String?, path: String?, iface: String?, name: String?, value: Pointer?, error: Pointer?, data: Pointer?): Int
    }

    // The parts of gio's C API used here.
    internal interface Gio : Library {
        fun g_main_context_new(): Pointer
        fun g_main_context_push_thread_default(ctx: Pointer)
        fun g_main_loop_new(ctx: Pointer, running: Int): Pointer
        fun g_main_loop_run(loop: Pointer)

        fun g_bus_get_sync(type: Int, cancellable: Pointer?, error: Pointer?): Pointer?

        fun g_dbus_node_info_new_for_xml(xml: String, error: Pointer?): Pointer?
        fun g_dbus_node_info_lookup_interface(info: Pointer, name: String): Pointer?
        fun g_dbus_connection_register_object(c: Pointer, path: String, iface: Pointer, vtable: Pointer, data: Pointer?, free: Pointer?, error: Pointer?): Int
        fun g_dbus_connection_call_sync(c: Pointer, bus: String, path: String, iface: String, method: String, params: Pointer?, replyType: Pointer?, flags: Int, timeout: Int, cancellable: Pointer?, error: Pointer?): Pointer?
        fun g_dbus_connection_emit_signal(c: Pointer, to: String?, path: String, iface: String, signal: String, params: Pointer?, error: Pointer?): Int

        fun g_dbus_method_invocation_return_value(inv: Pointer, value: Pointer?)
        fun g_dbus_method_invocation_return_dbus_error(inv: Pointer, name: String, message: String)

        fun g_variant_type_new(type: String): Pointer
        fun g_variant_new_string(s: String): Pointer
        fun g_variant_new_object_path(s: String): Pointer
        fun g_variant_new_int64(v: Long): Pointer
        fun g_variant_new_int32(v: Int): Pointer
        /**
         * uint32 values travel through a Kotlin Int.
         */
        fun g_variant_new_uint32(v: Int): Pointer
        fun g_variant_new_double(v: Double): Pointer
        fun g_variant_new_boolean(v: Int): Pointer
        fun g_variant_new_strv(v: StringArray?, n: Long): Pointer
        fun g_variant_new_variant(v: Pointer): Pointer
        fun g_variant_new_dict_entry(k: Pointer, v: Pointer): Pointer
        /**
         * children may be null when n is 0.
         */
        fun g_variant_new_array(type: Pointer?, children: Array<out Pointer>?, n: Long): Pointer
        fun g_variant_new_tuple(children: Array<out Pointer>, n: Long): Pointer
        fun g_variant_get_child_value(v: Pointer, i: Long): Pointer
        fun g_variant_get_int64(v: Pointer): Long
        fun g_variant_get_uint32(v: Pointer): Int
        fun g_variant_get_double(v: Pointer): Double
        fun g_variant_get_boolean(v: Pointer): Int
        fun g_variant_get_string(v: Pointer, length: Pointer?): String
        fun g_variant_unref(v: Pointer)
    }

    /**
     * Player interface name; changed() reports its properties from show and stop.
     */
    private const val player = "org.mpris.MediaPlayer2.Player"

    /**
     * Created once in setUp, reused for every array built and never freed.
     */
    private lateinit var stringType: Pointer
    private lateinit var entryType: Pointer

    /**
     * Well-known bus name, claimed in setUp and released in stop.
     */
    private const val NAME = "org.mpris.MediaPlayer2.inkmusic"
    /**
     * The one object path where both interfaces are registered and from which signals are sent.
     */
    private const val PATH = "/org/mpris/MediaPlayer2"
    private const val root = "org.mpris.MediaPlayer2"

    /**
     * Reported as the DesktopEntry property.
     */
    private const val DESKTOP = "ink-music-ink_music"

    // Introspection data for both MPRIS interfaces, registered with gio.
    private val XML = """
        <node>
          <interface name="org.mpris.MediaPlayer2">
            <method name="Raise"/>
            <method name="Quit"/>
            <property name="CanQuit" type="b" access="read"/>
            <property name="CanRaise" type="b" access="read"/>
            <property name="HasTrackList" type="b" access="read"/>
            <property name="Identity" type="s" access="read"/>
            <property name="DesktopEntry" type="s" access="read"/>
            <property name="SupportedUriSchemes" type="as" access="read"/>
            <property name="SupportedMimeTypes" type="as" access="read"/>
          </interface>
          <interface name="org.mpris.MediaPlayer2.Player">
            <method name="Next"/>
            <method name="Previous"/>
            <method name="Pause"/>
            <method name="PlayPause"/>
            <method name="Stop"/>
            <method name="Play"/>
            <method name="Seek"><arg direction="in" name="Offset" type="x"/></method>
            <method name="SetPosition"><arg direction="in" name="TrackId" type="o"/><arg direction="in" name="Position" type="x"/></method>
            <method name="OpenUri"><arg direction="in" name="Uri" type="s"/></method>
            <signal name="Seeked"><arg name="Position" type="x"/></signal>
            <property name="PlaybackStatus" type="s" access="read"/>
            <property name="LoopStatus" type="s" access="readwrite"/>
            <property name="Rate" type="d" access="readwrite"/>
            <property name="Shuffle" type="b" access="readwrite"/>
            <property name="Metadata" type="a{sv}" access="read"/>
            <property name="Volume" type="d" access="readwrite"/>
            <property name="Position" type="x" access="read"/>
            <property name="MinimumRate" type="d" access="read"/>
            <property name="MaximumRate" type="d" access="read"/>
            <property name="CanGoNext" type="b" access="read"/>
            <property name="CanGoPrevious" type="b" access="read"/>
            <property name="CanPlay" type="b" access="read"/>
            <property name="CanPause" type="b" access="read"/>
            <property name="CanSeek" type="b" access="read"/>
            <property name="CanControl" type="b" access="read"/>
          </interface>
        </node>
    """.trimIndent()
}
