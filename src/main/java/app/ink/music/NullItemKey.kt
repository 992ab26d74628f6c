/*
 * Its Nothing? return type fits any (Any?) -> Any? key slot, because function results are
 * covariant.
 */
package app.ink.music

/** A `key` that's always null. */
private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
