/*
 * Builds a lazy item key by passing index and item to key.
 */
package app.ink.music

class SignalItemKey(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(index, items[index])
}
