/*
 * Maps a slot index to its item and then to that item's content type; an index outside items
 * throws.
 */
package app.ink.music

/** `contentType = { contentType(items[i]) }` — the item→contentType projection for `item()`/`items()`. */
private class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
