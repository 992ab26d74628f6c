/*
 * When the given comparator ties, orders TubeAlbums by year, highest first; for example years 3,
 * 0, 7 become 7, 3, 0.
 */
package app.ink.music

private class ArtistPageThenByYearDescending(private val thenByDescending: Comparator<TubeAlbum>) : Comparator<TubeAlbum> {
                override fun compare(a: TubeAlbum, b: TubeAlbum): Int =
                    thenByDescending.compare(a, b).let { if (it != 0) return@let it
                        compareByDescending<TubeAlbum> { it.year }.compare(a, b)
                    }
            }
