/*
 * Maps every value to null and ignores the argument it is given.
 */
package app.ink.music

object ListsTilesPlaylistNullKey : (Any?) -> Any? {
    override fun invoke(value: Any?) = null
}
