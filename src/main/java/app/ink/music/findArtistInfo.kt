/*
 * Returns the first non-null info the artist flow emits, or null if the flow completes without
 * one.
 */
package app.ink.music

import kotlinx.coroutines.flow.firstOrNull

suspend fun findArtistInfo(artist: String): ArtistInfo? =
    Artists.of(artist, "").firstOrNull(ArtistInfo?::exists)
