/*
 * Lets a per-album key function answer index-based lookups; the index must lie within `items`.
 */
package app.ink.music

/**
 * Resolves the item key for a position from the album at it.
 */
internal class RecordKeyAt(private val key: (Album) -> Any, private val items: List<Album>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
