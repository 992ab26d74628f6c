package app.ink.music

/** Hides a YouTube album by its list id. */
fun hideTubeAlbum(t: TubeAlbum): () -> Unit = { HiddenLists.set(TubeAccount.listId(t), true) }
