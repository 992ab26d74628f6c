/*
 * Album or playlist data, with derived flags for playlists and the dated shelf line.
 */
package app.ink.music

/** An album or playlist. */
data class TubeAlbum(
    val url: String,             // playlist page / browse id
    val title: String,
    val artist: String,
    val art: String?,
    val year: Int = 0,           // 0 when unknown
    val kind: String = "",       // "" when unknown
) {
    /**
     * "list=PLx" and "list=OLAK5uy_x&ink=chart" give true, while "list=OLAK5uy_x" and a url
     * without "list=" give false.
     */
    val playlist: Boolean
        get() = url.contains("list=") && (!url.contains("list=OLAK5uy_") || url.contains(CHART))

    /** YouTube Music's own lists (its mixes, its editors' lists, charts), whose art already bears their name. */
    val branded: Boolean
        get() = url.contains("list=RD") || url.contains(CHART)

    /** The short line for the shelf: "Album · 2024". "" while nothing is dated yet. */
    val dated: String
        get() = listOf(kind, if (year > 0) "$year" else "")
            .filter { it.isNotEmpty() }
            .joinToString(" · ")

    companion object {
        /** Marks a chart list, so it counts as a playlist even with an "OLAK5uy_" id. */
        const val CHART = "&ink=chart"
    }
}

/** An album's art as a picture Song, so it is drawn the way covers are. */
fun face(t: TubeAlbum) = Song(
    "yface:" + t.url, "", t.title, t.artist, t.title, "face:" + t.url, t.artist, 0L, 1, 0, 0, art = t.art,
)
