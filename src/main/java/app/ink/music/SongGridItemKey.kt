/*
 * Turns an index into a key by calling key with the index and items[index].
 */
package app.ink.music

private class SongGridItemKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
