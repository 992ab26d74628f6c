/*
 * Reading items[index] makes an out-of-range index throw before returning null.
 */
package app.ink.music

/** Content type of every item: none. */
private class ItemNullFunction(private val items: List<Song>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
