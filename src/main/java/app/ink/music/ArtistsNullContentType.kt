/*
 * A content-type function that ignores its argument and always yields null.
 */
package app.ink.music

internal object ArtistsNullContentType : (Any?) -> Any? {
    override operator fun invoke(i: Any?): Any? {
        return null
    }
}
