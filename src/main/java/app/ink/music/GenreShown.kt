/*
 * Serves a genre's lineup from the Picks keep and fetches synchronously only when nothing
 * non-empty is kept.
 */
package app.ink.music

// A genre picked: its kept lineup is returned when there is one; otherwise it is fetched now.
internal suspend fun genreShown(g: String): List<Picks.Shown> {
  // Lowercasing makes "Jazz" and "jazz" share one kept entry.
  val k = g.lowercase()
  val now = System.currentTimeMillis()
  val have = Picks.kept(k)
  // An empty kept lineup counts as none and falls through to a blocking fetch.
  if (have != null && have.second.isNotEmpty()) {
    if (now - have.first >= 12 * 60 * 60_000L)
      // Twelve hours old or more: refreshed on a daemon thread, the kept lineup is still returned now.
      Thread { Picks.fetch(k) }.apply { isDaemon = true }.start()
    return have.second
  }
  return Picks.fetch(k)
}
