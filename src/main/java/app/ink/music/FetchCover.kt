/*
 * Builds one song's cover at a requested pixel size from the first source that gives bytes:
 * Covers.remote, then the embedded picture of a local file, then Covers.found, then Covers.frame
 * for tube songs. A decoded image is squared, given an accent colour and cached in Covers.kept by
 * album id. On failure a kept cover is returned if present; otherwise the album goes into missed
 * or none.
 */
package app.ink.music

import androidx.compose.ui.graphics.toComposeImageBitmap
import java.io.File
import org.jetbrains.skia.Image

internal suspend fun fetchCover(given: Song, px: Int): Cover? {
    val song = Covers.studio(given)
    val t0 = System.nanoTime()
    // disk only labels the log line and does not pick a source.
    val disk = song.art != null && (song.server || song.tube || song.episode)
        && Covers.onDisk(song.art, px)
    val bytes = try {
        Covers.remote(song, px)
    } catch (e: Server.Busy) {
        // The server is busy: mark the album as missed and keep what is cached.
        Covers.missed[song.albumId] = System.currentTimeMillis()
        return Covers.kept[song.albumId]
    }
        ?: (if (song.server || song.tube || song.episode) null
            else Covers.picture(File(song.path)))
        ?: (if (!song.station && !song.episode && !Covers.face(song)
                && !Local.on && (song.path.isEmpty()
                || song.server || song.tube || song.album.isNotBlank()))
            Covers.found(song, px) else null)
        ?: (if (song.tube && !Covers.face(song) && !Local.on)
            Covers.frame(song, px) else null)
    val t1 = System.nanoTime()
    // Cleared before decoding; if decoding fails below, it is set again with a new time.
    Covers.missed.remove(song.albumId)
    // Bytes that fail to decode are treated like no bytes.
    val img = bytes?.let { runCatching { Image.makeFromEncoded(it) }.getOrNull() }
    if (Log.on) Log.d("covers: ${song.album.take(24)} px $px ${
        if (disk) "disk" else if (song.server) "server" else if (song.tube) "youtube" else "file"
    } ${(t1 - t0) / 1_000_000} ms read, ${bytes?.size ?: 0} bytes, ${img?.width ?: 0} px")
    if (img == null) {
        Covers.kept[song.albumId]?.let { return it }
        // A local file without art is remembered as bare; anything else is
        // only marked missed with the time it was tried.
        if (song.server || song.tube || song.episode || song.path.isEmpty())
            Covers.missed[song.albumId] = System.currentTimeMillis()
        else Covers.none.add(song.albumId)
        return null
    }

    // A square noticeably smaller than asked for is noted in whole.
    val sh = Covers.square(img, px)
    // For px 1200, a square under 1080 wide is added to whole.
    if (sh.width < px * 9 / 10) Covers.whole.add(song.albumId)
    return Cover(sh.toComposeImageBitmap(), Covers.accentOf(sh)).also {
        Covers.kept[song.albumId] = it
        if (Log.on) Log.d("covers: ${song.album.take(24)} ready ${(System.nanoTime() - t0) / 1_000_000} ms")
    }
}
