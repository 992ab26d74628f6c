/*
 * Sets the Compose produced state to the artwork that Picks.art returns for one pick, called with
 * record set to true.
 */
package app.ink.music

import androidx.compose.runtime.ProduceStateScope

internal class ElectronicArtProducer(
  private val pick: Curation.Pick,
) : suspend (ProduceStateScope<String?>) -> Unit {
  override suspend fun invoke(scope: ProduceStateScope<String?>) {
    scope.value = Picks.art(pick.title, pick.artist, pick.link, record = true)
  }
}
