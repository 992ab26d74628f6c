/*
 * Maps a grid index to the key of the artist at that position.
 */
package app.ink.music

internal class ArtistsItemKey(
    private val key: (ArtistEntry) -> String,
    private val items: List<ArtistEntry>
) : (Int) -> Any {
    override operator fun invoke(i: Int): Any = key(items[i])
}
