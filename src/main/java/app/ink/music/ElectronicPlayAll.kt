/*
 * Plays all the given picks through Picks.playSongs and shows a status message in the shared state
 * while that runs.
 */
package app.ink.music

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ElectronicPlayAll(
  private val tracks: List<Curation.Pick>,
  private val said: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    said.value = "finding them on youtube music"
    val shown = tracks.map { Picks.Shown(it, null, listOf(it.from)) }
    Picks.playSongs(shown)
    // This line runs only when playSongs returns normally, so an exception leaves the message
    // showing.
    said.value = null
  }
}
