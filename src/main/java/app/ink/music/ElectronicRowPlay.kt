/*
 * Plays one pick if Picks.song finds it; otherwise it writes a not-found message into the shared
 * status state.
 */
package app.ink.music

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ElectronicRowPlay(
  private val pick: Curation.Pick,
  private val said: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val song = Picks.song(pick.title, pick.artist)
    if (song != null) {
      Player.play(listOf(song))
    } else {
      // The title is lowercased so it matches the lowercase style of the other status messages.
      said.value = "${pick.title.lowercase()}: not on youtube music yet"
    }
  }
}
