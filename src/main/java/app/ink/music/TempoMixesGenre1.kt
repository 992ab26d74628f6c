package app.ink.music

/** The picks for a genre, each as a deferred YouTube lookup by title and artist. */
suspend fun genreMixes(genre: String): List<() -> Song?> =
    Picks.genre(genre).map { s -> { YouTube.find(s.pick.title, s.pick.artist) } }
