/*
 * Shows a status message during the search, then clears it when the track is found or replaces it
 * with a not-found note.
 */
package app.ink.music

import androidx.compose.runtime.MutableState

/** Looks up an aired track on YouTube Music and plays it, telling the user
 *  through [said] while it searches and when nothing is found. */
suspend fun findOnAir(a: Curation.Aired, said: MutableState<String?>) {
  said.value = "finding it"
  val s = Picks.song(a.title, a.artist)
  said.value = if (s == null) "not on youtube music" else null
  if (s != null) Player.play(listOf(s))
}
