/*
 * Ignores its argument and answers null for every item.
 */
package app.ink.music

// Default `contentType = { null }` used by LazyList `items`.
internal object DefaultKey : (Any) -> Any? {

    override fun invoke(item: Any): Any? = null
}
