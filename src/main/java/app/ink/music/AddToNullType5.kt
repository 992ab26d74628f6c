/*
 * A content-type function that ignores its item and always returns null.
 */
package app.ink.music

object AddToNullType5 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
