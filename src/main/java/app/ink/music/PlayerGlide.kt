/*
 * Steps mpv's volume in equal parts toward the target over about a tenth of a second, starting
 * from mpv's own reading.
 */
package app.ink.music

import java.util.Locale

import kotlinx.coroutines.delay

// Ease the volume to the target in six short steps, giving way to a running crossfade.
internal suspend fun glide(to: Int) {
    val mpv = Player.mpv ?: return
    val from = mpv.get("volume")?.toDoubleOrNull() ?: to.toDouble()
    for (i in 1..6) {
        if (Crossfade.fading) return
        // Locale.ROOT keeps a dot as the decimal mark; going from 40 to 70, step 1 sets 45.00.
        mpv.set("volume", "%.2f".format(Locale.ROOT, from + (to - from) * i / 6))
        delay(16)
    }
}
