/*
 * Picks a little-heard library song: freshPick filters the library and returns one song id, which
 * deepPick passes through Fresh.ofTheDay under the key deep and then turns back into a song with
 * Library.song.
 */
package app.ink.music

import androidx.compose.runtime.State
import java.util.Random

/** Today's deep pick: a library song that is neither from YouTube nor a
 *  station, has never been played, isn't blocked, and whose artist scores
 *  at least 0.3 in the taste model. */
suspend fun deepPick(libraryDelegate: State<List<Song>>, tasteDelegate: State<Taste>): Song? =
  Fresh.ofTheDay("deep") { freshPick(libraryDelegate, tasteDelegate, it) }?.let { Library.song(it) }

private fun freshPick(libraryDelegate: State<List<Song>>, tasteDelegate: State<Taste>, list: List<*>): String? {
  // One ledger read for the whole picking, not one fold per candidate.
  val heard = History.read().mapTo(HashSet()) { it.id }
  // A shuffle seeded with Moment.issue() gives the same pick for the same issue value. When
  // albumArtist is blank, the taste score uses artist instead. If no song passes the filter, the
  // result is null.
  return libraryDelegate.value.filter {
    !it.tube && !it.station && it.id !in heard && !Blocked.hides(it) &&
      tasteDelegate.value.of(it.albumArtist.ifBlank { it.artist }) >= 0.3
  }.shuffled(Random(Moment.issue().toLong())).firstOrNull()?.id
}
