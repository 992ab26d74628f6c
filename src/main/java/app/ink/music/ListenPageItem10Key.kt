/*
 * Adapts an item key function to an index by applying key to items[index]; an index outside items
 * throws.
 */
package app.ink.music

private class ListenPageItem10Key(private val key: (Any?) -> Any?, private val items: List<Any?>) :
    Function1<Int, Any?> {

    override fun invoke(index: Int): Any? = key(items[index])
}
