/*
 * Routes a tapped pick to shelf playback, its release page or a lone song, updating status text.
 */
package app.ink.music

import androidx.compose.runtime.MutableState

/** Play a tile. Within a shelf ([from]), a song pick plays from that shelf. Otherwise a record
 *  pick opens its release, and anything else plays the matching song on its own. */
suspend fun playOrOpenPick(
  from: List<Picks.Shown>?, s: Picks.Shown,
  status: MutableState<String?>, open: (Page) -> Unit,
) {
  status.value = "finding it"
  // Records skip this path even inside a shelf, so they still open as releases.
  if (from != null && !s.pick.record) {
    val ok = Picks.playFrom(from)
    status.value = if (ok == true) null else "not on youtube music yet"
    return
  }
  val rec = if (s.pick.record) Picks.record(s.pick) else null
  // A record whose release isn't found falls back to a plain song lookup.
  val song = if (rec == null) Picks.song(s.pick.title, s.pick.artist) else null
  status.value = if (rec == null && song == null) "not on youtube music yet" else null
  when {
    rec != null -> open(Page.Tube(rec))
    song != null -> Player.play(listOf(song))
  }
}
