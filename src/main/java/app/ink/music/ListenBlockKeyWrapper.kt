package app.ink.music

/**
 * Wraps a per-item key function as an index lookup; an out-of-range index throws.
 */
class ListenBlockKeyWrapper(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
