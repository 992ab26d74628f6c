/*
 * Awaits the first non-null ArtistInfo from Artists.of, or returns null if the flow completes
 * first.
 */
package app.ink.music

import kotlinx.coroutines.flow.firstOrNull

suspend fun mixTileInfo(who: String): ArtistInfo? =
    Artists.of(who).firstOrNull { it != null }
