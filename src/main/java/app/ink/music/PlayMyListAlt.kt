package app.ink.music

/** Plays a list that is yours with playList's second flag set. */
fun shuffleMyList(m: HereLists.Mine): () -> Unit = { playList(m.id, true) }
