/*
 * Declares the immutable value types for music curation: a pick, a track aired on a station, a
 * pick paired with an artist and play count, and releases grouped into a week. A private item type
 * and an entity-name table sit alongside them.
 */
package app.ink.music

class Curation {

    /**
     * The art field is nullable, so a pick may carry no artwork.
     */
    data class Pick(
        val record: Boolean,
        val title: String,
        val artist: String,
        val from: String,
        val said: String,
        val link: String,
        val at: Long,
        val art: String?
    )

    data class Aired(
        val station: String,
        val name: String,
        val title: String,
        val artist: String,
        val art: String?
    )

    /**
     * The artist and play count stand next to the wrapped pick, apart from pick.artist.
     */
    data class Yours(val pick: Pick, val artist: String, val plays: Int)

    data class Release(
        val title: String,
        val artist: String,
        val label: String,
        val genres: List<String>,
        val link: String,
        val mark: String
    )

    data class Week(val day: String, val thread: String, val releases: List<Release>)

    private class Item(
        val title: String,
        val link: String,
        val at: Long,
        val text: String,
        val raw: String,
        val tags: List<String>,
        val thumb: String?
    )

    /**
     * The companion object holds one copy of the table for every instance. Bacute and bacute map
     * to a letter plus a combining accent, since no single precomposed character exists.
     */
    companion object {
        /** HTML entity names and the text they stand for; unknown names are left as written. */
        private val NAMED = mapOf(
            "rsquo" to "\u2019", "lsquo" to "\u2018", "ldquo" to "\u201C", "rdquo" to "\u201D",
            "amp" to "&", "quot" to "\"", "apos" to "'", "nbsp" to "\u00A0",
            "hellip" to "\u2026", "mdash" to "\u2014", "ndash" to "\u2013",
            "Bacute" to "B\u0301", "bacute" to "b\u0301", "Eacute" to "\u00C9", "eacute" to "\u00E9"
        )
    }
}
