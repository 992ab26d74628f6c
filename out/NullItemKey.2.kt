/*
 * A single stateless instance that fits wherever an (Any?) -> Any? key function is expected.
 */
package app.ink.music

// Returns null for every item.
internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
