/*
 * Treats any non-null artist info as a match and rejects only null.
 */
package app.ink.music

internal class ArtistOfTheWeekInfoPredicate : suspend (ArtistInfo?) -> Boolean {
    override suspend fun invoke(info: ArtistInfo?): Boolean = info != null
}
