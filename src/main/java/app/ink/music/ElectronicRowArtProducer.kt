/*
 * Makes the same art lookup as ElectronicArtProducer, but with record set to false, and
 * stores the result in the produced state.
 */
package app.ink.music

import androidx.compose.runtime.ProduceStateScope

internal class ElectronicRowArtProducer(
  private val pick: Curation.Pick,
) : suspend (ProduceStateScope<String?>) -> Unit {
  override suspend fun invoke(scope: ProduceStateScope<String?>) {
    scope.value = Picks.art(pick.title, pick.artist, pick.link, record = false)
  }
}
