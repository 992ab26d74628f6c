/*
 * Turns an item-based content type function into one that looks items up by index.
 */
package app.ink.music

private fun ContentTypeOf(
    contentType: (Any?) -> Any?,
    items: List<Any?>
): (Int) -> Any? {
    return { index: Int -> contentType(items[index]) }
}
