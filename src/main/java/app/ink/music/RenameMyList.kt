package app.ink.music

/** Renames a list that is yours to the given name. */
fun renameMyList(m: HereLists.Mine): (String) -> Unit = { renameList(m.id, it) }
