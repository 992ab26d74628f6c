/*
 * Holds an album's songs, and length sums their durations on each read.
 */
package app.ink.music

data class Album(val id: String, val title: String, val artist: String, val year: Int, val songs: List<Song>) {
    val length: Long get() = songs.sumOf { it.duration }
}
