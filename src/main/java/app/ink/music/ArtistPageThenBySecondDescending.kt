/*
 * When the given pair comparator ties, orders pairs by second value, largest first; a null second
 * sorts last.
 */
package app.ink.music

private class ArtistPageThenBySecondDescending(private val thenByDescending: Comparator<Pair<*, *>>) : Comparator<Pair<*, *>> {
        override fun compare(a: Pair<*, *>, b: Pair<*, *>): Int = thenByDescending.compare(a, b).let { if (it != 0) return@let it
            compareByDescending<Pair<*, *>> { it.second as Comparable<*>? }.compare(a, b)
        }
    }
