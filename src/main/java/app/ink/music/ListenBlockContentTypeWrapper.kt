package app.ink.music

/**
 * Wraps a per-item content-type function as an index lookup over items.
 */
class ListenBlockContentTypeWrapper(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
