package app.ink.music

// puts the songs into your youtube music playlist of that name, made first when there is none
suspend fun addSongsToYoutube(name: String, songs: List<Song>): Boolean =
    TubeAccount.playlists.value.firstOrNull { it.title == name }?.let { addSongsToTubeAlbum(it, songs) }
        ?: TubeAccount.makePlaylist(name, songs)
