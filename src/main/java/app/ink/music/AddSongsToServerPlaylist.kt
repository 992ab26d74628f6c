package app.ink.music

// adds each song to the server playlist; true only if every add worked
suspend fun addSongsToServerPlaylist(pl: Server.Playlist, songs: List<Song>): Boolean =
    songs.map { Server.addTo(pl.id, it) }.all { it }
