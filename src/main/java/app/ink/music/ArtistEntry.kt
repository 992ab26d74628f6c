/*
 * Plain value holder pairing an artist name with record and song counts.
 */
package app.ink.music

data class ArtistEntry(val name: String, val records: Int, val songs: Int)
