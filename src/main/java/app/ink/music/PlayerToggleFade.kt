/*
 * Fades mpv's volume out before pausing or in after resuming, driving both the volume and pause
 * properties through Mpv.set with text values.
 */
package app.ink.music

import java.util.Locale
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.delay

/**
 * Locale.ROOT keeps a dot as the decimal separator, so 37.5 is sent as 37.50 under any system
 * locale.
 */
private fun setVolume(m: Mpv, v: Double): Int = m.set(
    "volume",
    String.format(Locale.ROOT, "%.2f", v),
)

// Fades the volume towards [to] on a sine ease, over 250ms when [pausing] and
// 350ms otherwise. [pausing] fades out from the current volume and then pauses;
// otherwise it un-pauses first and fades in.
internal suspend fun playerToggleFade(m: Mpv, to: Double, pausing: Boolean) {
    // An unreadable volume falls back to the target, so a fade-out then starts from the target
    // level.
    val from = m.get("volume")?.toDoubleOrNull() ?: to
    val ms = if (pausing) 250L else 350L
    val start = System.currentTimeMillis()
    // [wasPaused] is captured before un-pausing.
    val wasPaused = Player.isPaused()
    // Resuming: go silent before mpv un-pauses, so it doesn't jump to full volume.
    if (!pausing) {
        if (wasPaused) setVolume(m, 0.0)
        m.set("pause", "no")
    }
    // When resuming, fade from silence if the player was paused or the volume is
    // above [to]; otherwise from the current volume.
    val base = if (!pausing && (wasPaused || from > to)) 0.0 else from
    while (true) {
        val t = ((System.currentTimeMillis() - start).toDouble() / ms).coerceIn(0.0, 1.0)
        val k = sin(t * PI / 2)
        // At 125ms into a 250ms pause, t is 0.5 and k is about 0.71, so a base of 100 becomes
        // about 29.
        setVolume(m, if (pausing) base * (1 - k) else base + (to - base) * k)
        if (t >= 1.0) break
        delay(16)
    }
    if (pausing) {
        m.set("pause", "yes")
        // Once paused, set the volume back to [to].
        setVolume(m, to)
    }
}
