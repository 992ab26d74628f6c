/*
 * Function object that ignores its argument and always returns null.
 */
package app.ink.music

private object ArtistPageItemNullKey : (Any?) -> Void? {

    override fun invoke(it: Any?): Void? = null

}
