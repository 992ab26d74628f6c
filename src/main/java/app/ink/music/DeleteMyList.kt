package app.ink.music

/** Deletes a list that is yours. */
fun deleteMyList(m: HereLists.Mine): () -> Unit = { HereLists.delete(m.id) }
