/*
 * Sorts FrequencyMix.Went values by ascending at, lower values before higher.
 */
package app.ink.music

internal class MoreWentComparator24 : Comparator<FrequencyMix.Went> {

override fun compare(a: FrequencyMix.Went, b: FrequencyMix.Went): Int = compareValues(a.at, b.at)

}
