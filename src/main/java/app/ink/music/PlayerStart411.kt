/*
 * Returns true only when the list holds at least one song.
 */
package app.ink.music

internal fun playerStart411(songs: List<Song>): Boolean = songs.isNotEmpty()
