package app.ink.music

// makes a playlist on the account from the songs
suspend fun makeAccountPlaylist(name: String, songs: List<Song>) =
    TubeAccount.makePlaylist(name, songs)
