/*
 * Adapts a per-TubeAlbum key function to lookup by index; the index must be within items.
 */
package app.ink.music

/**
 * Maps an item index to the key given by [key] for that item.
 */
internal class FindTabTubeKey(
    private val key: (TubeAlbum) -> Any,
    private val items: List<TubeAlbum>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
