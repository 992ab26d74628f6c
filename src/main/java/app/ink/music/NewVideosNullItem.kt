/*
 * Returns null for every item, so no content type is reported.
 */
package app.ink.music

// Content type lookup that yields no type for any item.
object NewVideosNullItem : (Any ?) -> Void? {

    override fun invoke( item : Any? ) =
        null
}
