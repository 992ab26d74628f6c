/*
 * Adapts a per-album key function to lookup by index; the index must be within items.
 */
package app.ink.music

/**
 * Maps an item index to the key given by [key] for that item.
 */
internal class FindTabAlbumKey(
    private val key: (Album) -> Any,
    private val items: List<Album>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
