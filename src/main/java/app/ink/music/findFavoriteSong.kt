/*
 * Looks up a song by its name and artist, and any thrown failure becomes null.
 */
package app.ink.music

suspend fun findFavoriteSong(name: String, artist: String): Song? =
    runCatching { YouTube.find(name, artist) }.getOrNull()
