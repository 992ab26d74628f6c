/*
 * Maps every list item to a null content type, whatever its kind.
 */
package app.ink.music

object ListsTilesDefaultContentType : (@kotlin.UnsafeVariance ListItem) -> Nothing? {
    override fun invoke(item: ListItem): Nothing? = null
}
