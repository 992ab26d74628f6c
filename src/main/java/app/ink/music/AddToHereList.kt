/*
 * Adds the songs to an existing here-list by id, reporting true.
 */
package app.ink.music

// adds the songs to one of my here-lists
suspend fun addToHereList(mine: HereLists.Mine, songs: List<Song>): Boolean {
    HereLists.add(mine.id, songs)
    return true
}
