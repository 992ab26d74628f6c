/*
 * Returns the art of the first YouTube result matching album and artist, or null.
 */
package app.ink.music

internal suspend fun tubeArt(artist: String, album: String): String? {
    val (_, records) = YouTube.search("$artist $album") ?: return null
    return records.firstOrNull { Pipe.same(it.title, it.artist, album, artist) }?.art
}
