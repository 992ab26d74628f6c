/*
 * Looks up the item at an index and returns key applied to it.
 */
package app.ink.music

class ImportItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override operator fun invoke(index: Int) = key(items[index])
}
