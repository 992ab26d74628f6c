/*
 * Exposes Taste.of as a plain function from string to score.
 */
package app.ink.music

internal class RankedTaste(private val receiver: Taste) : (String) -> Double {

override fun invoke(p0: String): Double = receiver.of(p0)

}
