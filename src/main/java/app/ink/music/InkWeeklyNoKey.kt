/*
 * Function object that ignores its argument and always returns null.
 */
package app.ink.music

object InkWeeklyNoKey : (Any) -> Nothing? {
    override fun invoke(it: Any): Nothing? = null
}
