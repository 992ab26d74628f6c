package app.ink.music

// Save the text to the kept file; a failed write is ignored.
private suspend fun keep(text: String) { runCatching { Home.write(Player.kept, text) } }
