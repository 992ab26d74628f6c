package app.ink.music

// puts the songs into the here-list of that name, made first when there is none
suspend fun addSongsToHere(name: String, songs: List<Song>): Boolean =
    HereLists.all.value.firstOrNull { it.name == name }?.let { addToHereList(it, songs) }
        ?: HereLists.make(name, songs).let { true }
