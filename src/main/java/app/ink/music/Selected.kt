/*
 * Holds the selected track id as Compose state, together with a callback that plays it.
 */
package app.ink.music

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.jvm.Volatile

/**
 * The track the detail panel speaks of: set from anywhere (the shelf next to
 * it, playback itself).
 */
object Selected {
  /**
   * Backed by `mutableStateOf`, so composables that read `id` recompose when it changes.
   */
  var id: String? by mutableStateOf(null)
  // HOW TO PLAY IT: set with the id by the caller that owns the list, so the
  // panel's click plays it the same way a row click would
  @Volatile var play: (() -> Unit)? = null
  /**
   * Setting both values in one call keeps the callback paired with the id it belongs to.
   */
  fun choose(song: String, plays: () -> Unit) { id = song; play = plays }
}
