/*
 * Forwards a pick's title, artist and record flag to SongLink.copyPick.
 */
package app.ink.music

/** Copies a link for one recommendation (title · artist). */
suspend fun copyPickLink(shown: Picks.Shown) {
  SongLink.copyPick(shown.pick.title, shown.pick.artist, shown.pick.record)
}
