package app.ink.music

/** true for an artist lookup that came back with an answer */
val usedToLoveSongsPredicate: suspend (ArtistInfo?) -> Boolean = { it != null }
