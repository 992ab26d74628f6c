/*
 * The indie chart as the day's note and Explore read it: its entries, each entry's match key, and
 * get, the plain fetch of a page's text that the chart and other small readers share (a failed
 * fetch throws, as Curation.get does).
 */
package app.ink.music

object IndieChart {
    /** One song of the chart. */
    data class Entry(val title: String, val artist: String)

    /** The text at a web address; throws on a failed fetch or an error answer. */
    fun get(url: String): String = Curation.get(url)

    /** Match key of an entry, the same form as Curation.key: "artist/title", letters and digits. */
    fun key(e: Entry): String = "${e.artist}/${e.title}".lowercase().filter { it.isLetterOrDigit() || it == '/' }
}
