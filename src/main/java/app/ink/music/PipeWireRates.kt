/*
 * Runs `pw-metadata` on the "settings" metadata to change `clock.allowed-rates`. `follow(true)`
 * reads the current value, keeps the first one seen in `was`, and writes the wide list. It also
 * installs a single shutdown hook that writes `was` back. `follow(false)` restores `was` and
 * clears state. All of this runs on daemon threads, so `follow` returns before any change is made.
 */
package app.ink.music

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/** Widens PipeWire's allowed clock rates on Linux so output can follow each song's sample rate,
 *  restoring the original list when turned off or at exit. */
object PipeWireRates {
    /** Rates PipeWire may switch between while following. */
    private const val WIDE = "[ 44100 48000 88200 96000 176400 192000 352800 384000 ]"

    /** The allowed-rates value from before widening. */
    @Volatile
    private var was: String? = null

    /** Whether the restoring shutdown hook has been installed. */
    private val hooked = AtomicBoolean(false)

    /** The most recently requested state; each worker applies this rather than its own call's. */
    @Volatile
    private var want = false

    /** Whether widening the allowed rates succeeded. */
    @Volatile
    var following = false
        private set

    /** Runs `pw-metadata` on the settings object; returns its output, or null on failure. */
    private fun meta(vararg a: String): String? =
        try {
            // A key alone reads the entry. A key with a value writes it.
            val p = ProcessBuilder(listOf("pw-metadata", "-n", "settings", "0") + a)
                .redirectErrorStream(true).start()
            // Output is read to the end before waiting, and the 3-second limit starts only after
            // that.
            val out = p.inputStream.bufferedReader().readText()
            // A timeout or a nonzero exit both give null, which callers treat as failure.
            if (p.waitFor(3, TimeUnit.SECONDS) && p.exitValue() == 0) out else null
        } catch (e: Throwable) { null }

    /** Linux only. On: remember the current allowed rates, widen them and restore them at exit.
     *  Off: restore them. Runs on a daemon thread. */
    fun follow(on: Boolean) {
        if (!Home.linux) return
        want = on
        Thread { synchronized(this) {
            if (want) {
                val s = meta("clock.allowed-rates") ?: return@Thread
                // Takes the quoted text after `value:`. If the read fails or no match is found,
                // nothing changes.
                val now = Regex("value:'([^']*)'").find(s)?.groupValues?.get(1) ?: return@Thread
                // Only the first original is kept, so a second `on` does not store the widened
                // list as the original.
                if (was == null) was = now
                following = meta("clock.allowed-rates", WIDE) != null
                Log.d("output: pipewire follows each song's rate (was $now)")
                // Restore the original rates when the process exits.
                if (hooked.compareAndSet(false, true))
                    // The hook reads `was` at exit time, so after `follow(false)` cleared it, the
                    // hook writes nothing.
                    Runtime.getRuntime().addShutdownHook(Thread { was?.let { meta("clock.allowed-rates", it) } })
            } else {
                // Called with no earlier successful `on`, this only resets the flags.
                was?.let { meta("clock.allowed-rates", it) }
                was = null
                following = false
            }
        } }.apply { isDaemon = true; start() }
    }

}
