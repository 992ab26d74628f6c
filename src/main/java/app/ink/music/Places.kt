/*
 * Keeps the set of hidden place names in a MutableStateFlow, saved one per line in Home.dir. show
 * and hideOnline both change it through put, and shown gives composables the visible places in
 * PLACES order.
 */
package app.ink.music

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow

/** Which places to show. */
object Places {
  private val file = File(Home.dir, "places-hidden")
  /**
   * An unreadable file gives an empty set, and names not in PLACES are dropped.
   */
  val hidden = MutableStateFlow(
    runCatching { file.readLines().map { it.trim() }.filter { it in PLACES }.toSet() }.getOrDefault(emptySet()),
  )

  private val ONLINE = setOf("ink", "radio", "podcasts")
  private val hiddenOnce = File(Home.dir, "places-online-hidden")

  /** When Local is on: hide Ink, Radio and Podcasts, once. */
  init {
    if (Local.on && !hiddenOnce.exists()) hideOnline()
  }

  /** Refuses a change that would hide every place, or every library place. */
  fun show(p: String, on: Boolean) {
    val now = if (on) hidden.value - p else hidden.value + p
    // For example, hiding songs while listen, albums and artists are already hidden returns with
    // no change.
    if (PLACES.all { it in now } || listOf("listen", "albums", "artists", "songs").all { it in now }) return
    put(now)
  }

  /** Hides the online places and marks that this was done. */
  fun hideOnline() {
    put(hidden.value + ONLINE)
    // Only the marker's existence matters, so init never hides these places again.
    runCatching { hiddenOnce.writeText("") }
  }

  private fun put(now: Set<String>) {
    hidden.value = now
    // A failed write is ignored, and the in-memory state still changes.
    runCatching { file.writeText(now.joinToString("\n")) }
  }

  @Composable fun shown(): List<String> { val h by hidden.collectAsState(); return PLACES.filter { it !in h } }
}
