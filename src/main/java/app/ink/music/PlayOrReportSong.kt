/*
 * Looks up one pick's song and plays it alone, else writes a lowercase-titled status note.
 */
package app.ink.music

import androidx.compose.runtime.MutableState

/** Playing a single song resolves it on demand; report plainly when it isn't on the catalog. */
suspend fun playOrReportSong(shown: Picks.Shown, status: MutableState<String?>) {
  val song = Picks.song(shown.pick.title, shown.pick.artist)
  // On success the status value is left as it was.
  if (song != null) Player.play(listOf(song))
  else status.value = "${shown.pick.title.lowercase()}: not on youtube music"
}
