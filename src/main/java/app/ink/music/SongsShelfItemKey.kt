/*
 * Adapts a caller's (index, song) key function to the index-only form a lazy list asks for.
 */
package app.ink.music

/**
 * Resolves the shelf's item key for a position from the index and the song at it.
 */
internal class SongsShelfItemKey(private val key: (Int, Song) -> Any, private val items: List<Song>) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
