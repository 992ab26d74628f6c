/*
 * Turns a song into its album cover by reusing or running an iTunes search for the picture's URL,
 * loading the bytes through the disk cache, then decoding and squaring them. The result goes into
 * Covers.kept under the key, and any failure along the way ends with the key in Covers.none.
 */
package app.ink.music

import androidx.compose.ui.graphics.toComposeImageBitmap
import java.io.File
import org.jetbrains.skia.Image

// the song's album art from iTunes: the URL found for a song is kept on disk, and the picture
// goes through the same disk cache as the other ones; a miss is added to the covers not found
internal suspend fun lookupCover(song: Song, key: String): Cover? {
    // The id loses one leading "y", so an id of "y42" is kept in "itunes-42".
    val link = File(File(Home.cache, "covers"), "itunes-" + song.id.removePrefix("y"))
    // An empty file is a remembered miss: it reads back as null, so no search runs.
    val url = if (link.exists()) link.readText().ifEmpty { null } else Covers.itunes(song).also {
        // remember the misses too, so the search isn't re-run every time the picture loads
        runCatching {
            link.parentFile.mkdirs()
            link.writeText(it ?: "")
        }
    }
    // from the disk cache, else fetched and saved there
    val rest = url?.let { Covers.fromDisk(it, 0) ?: Covers.fetch(it, 0)?.also { b -> Covers.toDisk(it, 0, b) } }
    if (rest != null) {
        val full = runCatching { Image.makeFromEncoded(rest) }.getOrNull()
        if (full != null) {
            // A 3000x2000 picture is given 1600, and an 800x600 one keeps 800.
            val sq = Covers.square(full, minOf(full.width, 1600)) // at most 1600px, cropped to the square
            val cover = Cover(sq.toComposeImageBitmap(), Covers.accentOf(sq))
            Covers.kept[key] = cover
            return cover
        }
    }
    // Reached when there's no URL, no bytes, or the bytes don't decode.
    Covers.none.add(key)
    return null
}
