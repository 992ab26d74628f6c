/*
 * Maps an index to a key by passing the index and items[index] to key.
 */
package app.ink.music

private class SongsItemKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
