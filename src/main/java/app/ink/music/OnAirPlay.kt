/*
 * Click handler for an on-air track: a matching station plays at once, and otherwise the YouTube
 * Music lookup runs in the given scope.
 */
package app.ink.music

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Play what's on air: the station when one matches, else look the track up. */
class OnAirPlay(private val station: Song?, private val scope: CoroutineScope, private val a: Curation.Aired, private val said: MutableState<String?>) : () -> Unit {
  override fun invoke() {
    if (station != null) Player.play(listOf(station)) else scope.launch { findOnAir(a, said) }
  }
}
