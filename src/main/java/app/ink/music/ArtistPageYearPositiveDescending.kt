/*
 * Orders TubeAlbums so those with a positive year come before the rest.
 */
package app.ink.music

private class ArtistPageYearPositiveDescending : Comparator<TubeAlbum> {
            override fun compare(a: TubeAlbum, b: TubeAlbum): Int = compareBy<TubeAlbum> { it.year > 0 }.reversed().compare(a, b)
        }
