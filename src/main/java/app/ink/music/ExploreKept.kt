/*
 * Holds Explore's last shelves, chart and fresh albums in memory; null means nothing has been kept
 * yet.
 */
package app.ink.music

/** What Explore last showed, kept in memory. */
object ExploreKept {
    @Volatile var shelves: List<Pair<String, List<TubeAlbum>>>? = null
    @Volatile var chart: List<IndieChart.Entry>? = null
    @Volatile var fresh: List<TubeAlbum>? = null
}
