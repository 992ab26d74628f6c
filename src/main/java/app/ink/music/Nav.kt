/*
 * Keeps navigation as Compose state: a place and a stack of pages on it. open, find and player
 * push; back pops one; close trims the stack; go clears it. Leaving Find saves the query through
 * Finding.keep and blanks it.
 */
package app.ink.music

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** App-wide navigation: one place and the pages stacked on it. */
object Nav {
  val pages = mutableStateListOf<Page>()

  /** The place on show - pages sit on top of it, back down to it. */
  var place by mutableStateOf("listen")

  /**
   * Pushing the page already on top does nothing, so repeated opens add no duplicate.
   */
  fun open(p: Page) { if (pages.lastOrNull() != p) pages.add(p) }

  /** Move to a top-level section - the stack back to a clean base. */
  fun go(to: String) {
    if (Page.Find in pages) Finding.keep(Finding.query).also { Finding.query = "" }
    place = to; pages.clear()
  }

  /** One step back; leaving the player also leaves full screen. */
  fun back() {
    if (pages.isEmpty()) return
    if (pages.last() == Page.Playing) Win.full(false)
    if (pages.last() == Page.Find) Finding.keep(Finding.query).also { Finding.query = "" }
    pages.removeLast()
  }

  /** Open find and bump the ask count. */
  fun find() { open(Page.Find); Finding.asked.value += 1 }

  /** Close the pages; only the player pages at the bottom of the stack stay. */
  fun close() {
    if (Page.Find in pages) Finding.keep(Finding.query).also { Finding.query = "" }
    // takeWhile stops at the first other page, so [Playing, Find, Playing] keeps only the first
    // Playing.
    val keep = pages.takeWhile { it == Page.Playing }
    pages.clear()
    pages.addAll(keep)
  }

  /** Up the player, full screen if asked. */
  fun player(full: Boolean = false) {
    PlayerSide.right = false
    if (full) Win.full(true)
    open(Page.Playing)
  }
}
