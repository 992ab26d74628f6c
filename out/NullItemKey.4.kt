/*
 * A key function that returns null for every item, whatever it is.
 */
package app.ink.music

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
