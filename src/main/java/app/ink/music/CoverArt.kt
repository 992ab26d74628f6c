package app.ink.music

/** Cover art for an aired track. */
suspend fun coverArt(a: Curation.Aired): String? = Curation.cover(a.title, a.artist, false)
