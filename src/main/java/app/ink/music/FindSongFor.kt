package app.ink.music

/** Find one pick on YouTube. */
internal suspend fun findSongFor(s: Picks.Shown): Song? = YouTube.find(s.pick.title, s.pick.artist)
