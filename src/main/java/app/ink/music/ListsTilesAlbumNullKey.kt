/*
 * Returns null for any value passed in and discards the argument.
 */
package app.ink.music

object ListsTilesAlbumNullKey : (Any?) -> Any? {
    override fun invoke(value: Any?) = null
}
