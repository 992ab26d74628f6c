/*
 * Turns an item-based key function into one that looks items up by index.
 */
package app.ink.music

private fun ItemKeyOf(
    key: (Any?) -> Any,
    items: List<Any?>
): (Int) -> Any {
    return { index: Int -> key(items[index]) }
}
