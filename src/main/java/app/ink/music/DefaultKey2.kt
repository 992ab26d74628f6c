/*
 * Same as DefaultKey: every item maps to null.
 */
package app.ink.music

internal object DefaultKey2 : (Any) -> Any? {

    override fun invoke(item: Any): Any? = null
}
