/*
 * Gives each row of a lazy list its content type.
 */
package app.ink.music

class FindTabContentType5(
    private val items: List<Song>
) : (Int) -> Any? {
    // Every row shares the default (null) content type
    override fun invoke(index: Int): Any? {
        // The lookup throws for an index that is out of range.
        items[index]
        return null
    }
}
