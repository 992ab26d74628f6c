/*
 * Adapts a key function that takes index and item into an index-only lookup.
 */
package app.ink.music

private fun ItemKeyAt(
    key: (Int, Any?) -> Any,
    items: List<Any?>
): (Int) -> Any {
    return { index: Int -> key(index, items[index]) }
}
