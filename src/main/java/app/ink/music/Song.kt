/*
 * A song as the program passes it around: a local file, a server song, a YouTube video, a station
 * or a podcast episode. Where it comes from reads off the first letter of its id, the same letters
 * Library.song hands lookups on by.
 */
package app.ink.music

data class Song(
    val id: String, val path: String, val title: String, val artist: String,
    val album: String, val albumId: String, val albumArtist: String, val duration: Long,
    val disc: Int, val track: Int, val year: Int, val bits: Int = 0, val rate: Int = 0,
    val format: String = "", val modified: Long = 0L, val art: String? = null, val source: String = "",
) {
    val tube: Boolean get() = id.startsWith("y")
    val station: Boolean get() = id.startsWith("s")
    val episode: Boolean get() = id.startsWith("e")
    val server: Boolean get() = id.startsWith("n")

    /** A lossless file past CD: more bits, or more kHz. */
    val hiRes: Boolean get() = format in Heard.LOSSLESS && (bits > 16 || rate > 48_000)

    /** The file's format, and for a lossless one its bits and kHz when known: "flac 24/96". */
    val quality: String get() =
        if (format in Heard.LOSSLESS && rate > 0) "$format ${if (bits > 0) "$bits/" else ""}${Heard.khz(rate)}"
        else format
}
