package app.ink.music

// a YouTube search for related songs
suspend fun radioRelatedSearch(by: String): TubeFound? = YouTube.search(by)
