package app.ink.music

// puts the songs into your server playlist of that name, made first when there is none
suspend fun addSongsToServer(name: String, songs: List<Song>): Boolean =
    Server.playlists.value.firstOrNull { it.mine && it.name == name }?.let { addSongsToServerPlaylist(it, songs) }
        ?: Server.makePlaylist(name, songs)
