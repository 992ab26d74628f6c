/*
 * Copies a pick's link through SongLink and turns its boolean result into a status message.
 */
package app.ink.music

import androidx.compose.runtime.MutableState

/** Copy Record of the Day's link to the clipboard and report whether one was found. */
suspend fun copyRecordLink(d: Picks.Shown, status: MutableState<String?>) {
  val ok = SongLink.copyPick(d.pick.title, d.pick.artist, d.pick.record)
  status.value = if (ok) "link copied" else "no link found"
}
