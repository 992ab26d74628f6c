/*
 * Gives every item a null key, whatever the item is.
 */
package app.ink.music

private object AroundArtistsNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
