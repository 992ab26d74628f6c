/*
 * Ignores its argument and always returns null, for any input.
 */
package app.ink.music

object ArtistPageItems6NoKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
