package app.ink.music

/** Plays a list that is yours. */
fun playMyList(m: HereLists.Mine): () -> Unit = { playList(m.id) }
