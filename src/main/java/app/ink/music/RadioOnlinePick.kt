/*
 * A title and artist with a mutable score and an optional song.
 */
package app.ink.music

class RadioOnlinePick(val title: String, val artist: String, var score: Double, var song: Song? = null)
