package app.ink.music

// the lyrics lines of a song, for the crossfade
internal suspend fun linesOf(s: Song): List<Line> = Lyrics.of(s).orEmpty()
