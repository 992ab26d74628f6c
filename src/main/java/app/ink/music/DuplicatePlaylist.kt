package app.ink.music

/** Copies a server playlist as a list of yours. */
fun duplicatePlaylist(p: Server.Playlist): () -> Unit = { duplicateAsYours(p) }
