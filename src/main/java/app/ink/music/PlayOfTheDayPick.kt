/*
 * Finds the shown pick by title and artist, and plays it alone if found.
 */
package app.ink.music

/** Plays today's pick, if it can be found from its title and artist. */
suspend fun playOfTheDayPick(s: Picks.Shown) {
  val song = Picks.song(s.pick.title, s.pick.artist)
  if (song != null) Player.play(listOf(song))
}
