package app.ink.music

import kotlinx.coroutines.flow.first

// Suspends until the library holds at least one song.
internal suspend fun playerStart41(): List<Song> = Library.songs.first(::playerStart411)
