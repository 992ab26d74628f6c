/*
 * Looks up related artists, preferring the fetched info name and falling back to name when blank.
 */
package app.ink.music

internal suspend fun fansAlsoLike(
    info: ArtistInfo,
    like: List<TubeArtist>,
    name: String
): List<TubeArtist> {
    val sequence = if (info.name.isBlank()) name else info.name
    return FansAlsoLike.of(sequence, like)
}
