/*
 * Resolves up to 31 picks concurrently on the IO dispatcher, plays the first six finds and hands
 * the rest to Player.follow.
 */
package app.ink.music

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// Looks up the lineup on YouTube and plays it; false when the first pick is not found.
internal suspend fun playFrom(list: List<Picks.Shown>): Boolean = coroutineScope {
  // The first find starts playback together with the next five; the rest of the lookups are
  // queued once they settle (Player.follow).
  val finds = list.take(31).map { async(Dispatchers.IO) { YouTube.find(it.pick.title, it.pick.artist) } }
  // A missing first find returns false at once, though coroutineScope still waits for the lookups
  // already started.
  val first = finds.firstOrNull()?.await() ?: return@coroutineScope false
  val head = finds.drop(1).take(5).awaitAll().filterNotNull()
  Player.play((listOf(first) + head).distinctBy { it.id })
  // drop(6) skips the first and the five head finds, so picks 7 to 31 follow; duplicates are
  // removed only within this tail.
  Player.follow(first, finds.drop(6).awaitAll().filterNotNull().distinctBy { it.id })
  true
}
