package app.ink.music

/** A failed lookup gives null instead of throwing. */
internal fun findSong(t: String, a: String): Song? = runCatching { YouTube.find(t, a) }.getOrNull()
