package app.ink.music

import kotlinx.coroutines.flow.firstOrNull

/** First non-null info for the artist, or null when none comes. */
suspend fun artistInfo(name: String): ArtistInfo? = Artists.of(name, "").firstOrNull { it != null }
