/*
 * Returns true only when the list holds at least one song.
 */
package app.ink.music

internal fun playerStartHasSongs(songs: List<Song>): Boolean = songs.isNotEmpty()
