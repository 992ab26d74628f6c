/*
 * Orders FrequencyMix.Went entries ascending by at, smallest first.
 */
package app.ink.music

internal class MoreWentComparator0 : Comparator<FrequencyMix.Went> {

override fun compare(a: FrequencyMix.Went, b: FrequencyMix.Went): Int = compareValues(a.at, b.at)

}
