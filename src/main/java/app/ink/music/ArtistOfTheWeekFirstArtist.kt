/*
 * Collects Artists.of(name, "") until it emits a non-null artist and returns that artist, or
 * returns null if the flow ends first.
 */
package app.ink.music

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.firstOrNull

internal class ArtistOfTheWeekFirstArtist(
  private val name: String,
) : suspend (CoroutineScope) -> ArtistInfo? {
  override suspend fun invoke(scope: CoroutineScope): ArtistInfo? =
    Artists.of(name, "").firstOrNull(ArtistOfTheWeekInfoPredicate())
}
