package app.ink.music

/** Resolves a song by title and artist. */
suspend fun findSong(title: String, artist: String) = YouTube.find(title, artist)
