/*
 * Maps every item to null, whatever it is, through one shared instance.
 */
package app.ink.music

object ImportItemDefaultKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
