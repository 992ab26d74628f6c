package app.ink.music

/** Saves a list that is yours out in the inkmusic form. */
fun exportMyList(m: HereLists.Mine): () -> Unit = {
    ListOut.save(m.name, "inkmusic", ListOut.inkmusic(m.name, m.songs))
}
