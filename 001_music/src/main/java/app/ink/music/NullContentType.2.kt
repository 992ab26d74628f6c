/*
 * Maps every index to a null content type, but still reads items[index] first.
 */
package app.ink.music

private fun NullContentType(
    items: List<Any?>
): (Int) -> Any? {
    return { index: Int -> items[index]; null }
}
