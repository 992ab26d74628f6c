package app.ink.music

/** The list that is yours opens like any other list. */
fun openMyList(open: (Page) -> Unit, m: HereLists.Mine): () -> Unit = { open(Page.List(m.id, m.name)) }
