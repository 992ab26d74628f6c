package app.ink.music

/** What's on now. */
internal suspend fun airBlock(): List<Curation.Aired> = Curation.onAir()
