/*
 * Fetches a song's cover through Covers and converts its image to a Skia bitmap, returning null
 * when there is no handle, no image, or encoding yields nothing.
 */
package app.ink.music

import androidx.compose.ui.graphics.asSkiaBitmap
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image

internal suspend fun coverBytes(song: Song): ByteArray? {
    // Re-encodes the song's cover as JPEG at quality 90.
    val handle = Covers.of(song, 600) ?: return null
    val bitmap = handle.image?.asSkiaBitmap() ?: return null
    return Image.makeFromBitmap(bitmap)
        .encodeToData(EncodedImageFormat.JPEG, 90)
        ?.bytes
}
