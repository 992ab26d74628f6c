/*
 * Builds a predicate that ignores its argument and reads chosen on each call, true under 60 songs.
 */
package app.ink.music

private fun tempoRoomLeft(chosen: ArrayList<Pair<Song, Tempos.Read>>): (Pair<Song, Tempos.Read>?) -> Boolean = { chosen.size < 60 }
