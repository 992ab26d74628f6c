/*
 * Creates a here-list from the songs, then always reports true.
 */
package app.ink.music

// makes a new here-list from the songs
suspend fun makeHereList(name: String, songs: List<Song>): Boolean {
    HereLists.make(name, songs)
    return true
}
