/*
 * Wraps a taste as a function scoring strings through YourFrequency.moreTasteOf.
 */
package app.ink.music

internal class YoursTaste(private val taste: Taste) : (String) -> Double {

override fun invoke(p0: String): Double = YourFrequency.moreTasteOf(taste, p0)

}
