/*
 * Drives preview playback from `tick()`, which receives the current song, its position and the
 * pause state. On a new song it takes the pre-picked or a freshly random window start and seeks
 * there, retrying until the position arrives. Once the position passes the window length, it calls
 * `Player.next`. `endOf` exposes the same window end to callers.
 */
package app.ink.music

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow

// Preview mode: play only N seconds of each song, starting partway in, then
// jump to the next.
object Preview {
    val secs = MutableStateFlow(0) // 0 = off
    val CHOICES = listOf(10, 20, 30)

    // The song whose window is active, where that window starts, and the
    // state of the seek retries into it.
    @Volatile private var song: String? = null
    @Volatile private var from = 0L
    @Volatile private var askedAt = 0L
    @Volatile private var asks = 0

    fun set(n: Int) {
        secs.value = n
        song = null
        // Changing the length forgets the active song and every cached start, so all windows are
        // recomputed for the new length.
        starts.clear()
    }

    fun next() {
        // Cycles off, 10, 20, 30, then back to off. A value not in the list gives `indexOf` −1,
        // which turns preview off.
        val l = listOf(0) + CHOICES
        set(l[(l.indexOf(secs.value) + 1) % l.size])
    }

    // Window start per song id, picked at random once and kept until the song
    // plays or the preview length changes.
    private val starts = ConcurrentHashMap<String, Long>()

    /**
     * The first caller fixes the start. `tick` later removes it, so the song plays from the point
     * `endOf` already reported.
     */
    fun startOf(id: String, duration: Long): Long = starts.getOrPut(id) { fresh(duration) }

    private fun fresh(duration: Long): Long {
        val n = secs.value * 1000L
        // The start falls between 20% and 70% of the song, capped so the window plus 3 s fits, and
        // floored at zero. For example, 180000 ms with 30 s and factor 0.7 gives 126000, under the
        // cap of 147000. A 20000 ms song gets a cap of −13000, so the start is 0.
        val at = (duration * (0.2 + Math.random() * 0.5)).toLong()
        return at.coerceAtMost(duration - n - 3000).coerceAtLeast(0L)
    }

    // Where the preview window ends for this song, or null when preview
    // doesn't apply.
    fun endOf(s: Song, duration: Long): Long? {
        val n = secs.value
        if (n <= 0 || s.station || duration <= 0) return null
        // Uses the active window start once `tick` has taken the song. Otherwise it uses the
        // cached or a newly picked start.
        return (if (song == s.id) from else startOf(s.id, duration)) + n * 1000L
    }

    // A manual move stops any pending seek retries.
    fun moved() { asks = 0 }

    fun tick(s: Song, ms: Long, duration: Long, paused: Boolean) {
        val n = secs.value
        if (n <= 0 || s.station || duration <= 0) return

        // The last song of the queue already finished its window: nothing to
        // advance to.
        if (song == "done:${s.id}" && Player.index() == Player.queue.value.lastIndex) return

        if (song != s.id) {
            song = s.id
            val seeded = starts.remove(s.id)
            from = seeded ?: fresh(duration)
            asks = 0
            // The 1 s margin skips the seek when playback already sits near or past the start.
            if (ms < from - 1000) {
                Player.seekTo(from)
                askedAt = System.currentTimeMillis()
                asks = 1
            }
            return
        }
        // Seek hasn't landed yet: retry on a 1 s throttle, a limited number
        // of times, until the player reaches the window.
        if (asks in 1..15 && ms < from - 1000 && System.currentTimeMillis() - askedAt > 1000) {
            Player.seekTo(from)
            askedAt = System.currentTimeMillis()
            asks++
            return
        }
        // Reaching the window clears the retry count, so no further seeks happen for this song.
        if (ms >= from - 1000) asks = 0
        // With crossfade on, allow extra time past the window before advancing.
        val grace = if (Crossfade.mode.value != "off") 2500L else 0L
        // End of the window, measured from its start: advance to the next song.
        if (!paused && ms - from >= n * 1000L + grace) {
            // The marker never equals a song id, so the next song to tick opens a new window.
            song = "done:${s.id}"
            Player.next()
        }
    }
}
