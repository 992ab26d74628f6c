package app.ink.music

/** Bring back a hidden YouTube album. */
fun unhideTubeAlbum(t: TubeAlbum): () -> Unit = { HiddenLists.set(TubeAccount.listId(t), false) }
