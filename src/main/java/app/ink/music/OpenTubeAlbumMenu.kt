package app.ink.music

/** Opens a hidden YouTube album. */
fun openHiddenTubeAlbum(open: (Page) -> Unit, t: TubeAlbum): () -> Unit = { open(Page.Tube(t)) }
