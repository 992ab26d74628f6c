/*
 * Pins and hidden keys live in state flows loaded once from dialed-in.json. Every change rewrites
 * the whole file through keep().
 */
package app.ink.music

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.jvm.Volatile

/**
 * Pinned and hidden Dialed-in slots, kept in a file under the home dir.
 */
object DialedPins {
    private val file = File(Home.dir, "dialed-in.json")
    /**
     * A missing or unreadable file yields null text for DialedIn.read.
     */
    private val kept = DialedIn.read(runCatching { file.readText() }.getOrNull())
    val pins = MutableStateFlow(kept.first)
    val hidden = MutableStateFlow(kept.second)

    private fun keep() = runCatching { Home.write(file, DialedIn.json(pins.value, hidden.value)) }

    fun pin(s: DialedIn.Slot) {
        // Drops any pin with the new slot's number or key, so neither repeats once the new pin is
        // added.
        pins.value = pins.value
            .filterNot { it.n == s.n || it.key == s.key }
            .plus(DialedIn.Pin(s.n, s.key, s.kind, s.song, s.artist, s.record))
        keep()
    }

    fun unpin(n: Int) { pins.value = pins.value.filterNot { it.n == n }; keep() }

    /** Hide a song from the slots, dropping any pin it had. */
    fun hide(s: DialedIn.Slot) { hidden.value = hidden.value + s.key; pins.value = pins.value.filterNot { it.key == s.key }; keep() }

    /** Plays the song in slot n; null when nothing is set to play it. */
    @Volatile var play: ((Int) -> Boolean)? = null
}
