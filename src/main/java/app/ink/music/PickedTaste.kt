/*
 * Adapts YourFrequency.moreTasteOf with a fixed taste into a string-to-score function.
 */
package app.ink.music

internal class PickedTaste(private val taste: Taste) : (String) -> Double {

override fun invoke(p0: String): Double = YourFrequency.moreTasteOf(taste, p0)

}
