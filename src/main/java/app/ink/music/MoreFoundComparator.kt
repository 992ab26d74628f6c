/*
 * Sorts FrequencyMix.Found entries by YourFrequency.morePre score, highest first, using shared
 * memory and taste.
 */
package app.ink.music

internal class MoreFoundComparator(
    private val memory: FrequencyMemory,
    private val taste: Taste,
) : Comparator<FrequencyMix.Found> {

override fun compare(a: FrequencyMix.Found, b: FrequencyMix.Found): Int =

compareValues(YourFrequency.morePre(memory, taste, b),

YourFrequency.morePre(memory, taste, a))

}
