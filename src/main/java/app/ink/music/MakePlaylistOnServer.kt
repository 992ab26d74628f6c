package app.ink.music

// makes a playlist on the server from the songs
suspend fun makePlaylistOnServer(name: String, songs: List<Song>) =
    Server.makePlaylist(name, songs)
