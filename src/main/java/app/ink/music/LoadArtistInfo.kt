package app.ink.music

import kotlinx.coroutines.flow.firstOrNull

/** First matching artist info emitted by [Artists.of]. */
suspend fun loadArtistInfo(artistName: String): ArtistInfo? =
    Artists.of(artistName).firstOrNull(ArtistOfTheWeekInfoPredicate())
