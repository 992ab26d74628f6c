/*
 * A shared function object that gives every grid item the same null content type.
 */
package app.ink.music

/** Default lookup for grid items: null for every item. */
object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

/*
 * Maps every index to a null content type, but still reads items[index] first.
 */
private fun NullContentTypeAt(
    items: List<Any?>
): (Int) -> Any? {
    return { index: Int -> items[index]; null }
}
