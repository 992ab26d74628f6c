/*
 * When the given pair comparator ties, pairs whose first is an Album sort before all others.
 */
package app.ink.music

private class ArtistPageThenByNotAlbum(private val thenBy: Comparator<Pair<*, *>>) : Comparator<Pair<*, *>> {
        override fun compare(a: Pair<*, *>, b: Pair<*, *>): Int = thenBy.compare(a, b).let { if (it != 0) return@let it
            compareBy<Pair<*, *>> { it.first !is Album }.compare(a, b)
        }
    }
