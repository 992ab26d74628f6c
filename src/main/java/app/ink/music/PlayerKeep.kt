package app.ink.music

// Save the text to the kept file; a failed write is ignored.
internal suspend fun keep(text: String) { runCatching { Home.write(Player.kept, text) } }
