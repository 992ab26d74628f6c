package app.ink.music

/** Opens a cached YouTube album. */
fun openTubeAlbum(open: (Page) -> Unit, t: TubeAlbum): () -> Unit = { open(Page.Tube(t)) }
