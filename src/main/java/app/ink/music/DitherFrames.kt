/*
 * Fills a produced state with dithered cover frames. It reuses frames already made, or else
 * develops them on the Default dispatcher, keeps them under the key and logs the timings.
 */
package app.ink.music

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<List<ImageBitmap>?>.ditherFrames(
            cover: Cover?, ready: List<ImageBitmap>?, photo: Song, born: Long,
            dots: Int, print: Print, key: String?) {
            if (cover == null) return                       // no cover yet: nothing to dither
            if (ready != null) { value = ready; return }    // already developed: show with no wait
            val started = System.nanoTime()
            val frames = withContext(Dispatchers.Default) {
                Dither.develop(cover.image, cover.accent, dots, print = print)
            }
            frames?.let { Dither.keep(key ?: return@let, it) }   // remembered under the key, if there is one
            // This is assigned even when develop returns null, so the state then reads null.
            value = frames
            // Both times are nanoTime differences divided by 1_000_000, so 2_500_000 ns logs as 2
            // ms.
            if (Log.on) Log.d(
                "dither: ${photo.album.take(20)} cover ${(started - born) / 1_000_000} ms after shown, " +
                    "frames ${(System.nanoTime() - started) / 1_000_000} ms",
            )
        }
