/*
 * Maps any item to null, for use as a key or type function.
 */
package app.ink.music

private object ArtistVideosNullKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?) = null
}
