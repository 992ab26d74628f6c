/*
 * Answers null for every item, putting all items in one content type.
 */
package app.ink.music

internal object DefaultContentType : (Any) -> Any? {

    override fun invoke(item: Any): Any? = null
}
