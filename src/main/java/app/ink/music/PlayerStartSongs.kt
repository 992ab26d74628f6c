package app.ink.music

import kotlinx.coroutines.flow.first

// Suspends until the library holds at least one song.
internal suspend fun playerStartSongs(): List<Song> = Library.songs.first(::playerStartHasSongs)
