/*
 * Wraps Picks.playSongs with a status note that is set before and cleared after.
 */
package app.ink.music

import androidx.compose.runtime.MutableState

/** Plays a board of picked songs, showing a note while they are looked up. */
suspend fun playPickedSongs(songs: List<Picks.Shown>, status: MutableState<String?>) {
  status.value = "finding them on youtube music"
  Picks.playSongs(songs)
  status.value = null
}
