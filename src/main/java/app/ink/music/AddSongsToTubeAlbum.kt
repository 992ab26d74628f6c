package app.ink.music

// adds each song to the account's album; true only if every add worked
suspend fun addSongsToTubeAlbum(pl: TubeAlbum, songs: List<Song>): Boolean =
    songs.map { TubeAccount.addTo(pl, it) }.all { it }
