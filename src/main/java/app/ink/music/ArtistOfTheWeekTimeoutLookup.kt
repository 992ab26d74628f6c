/*
 * Limits the first-artist lookup to 8,000 milliseconds, so the result is null on a timeout as well
 * as when no artist is found.
 */
package app.ink.music

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull

internal class ArtistOfTheWeekTimeoutLookup(
  private val name: String,
) : suspend (CoroutineScope) -> ArtistInfo? {
  override suspend fun invoke(scope: CoroutineScope): ArtistInfo? =
    withTimeoutOrNull(8_000) { ArtistOfTheWeekFirstArtist(name)(this) }
}
