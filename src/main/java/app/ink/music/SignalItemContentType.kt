/*
 * Gives every item a null content type after reading items at that index.
 */
package app.ink.music

class SignalItemContentType(private val items: List<Any?>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
