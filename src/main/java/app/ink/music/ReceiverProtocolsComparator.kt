/*
 * Orders format names by their position in a fixed list, flac first.
 */
package app.ink.music

/** Lossless formats before lossy ones. */
class ReceiverProtocolsComparator<T> : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val rank = listOf("flac", "wav", "aiff", "dsd", "aac", "mp3", "ogg", "wma")
        val ia = rank.indexOf(a).let { if (it < 0) rank.size else it }
        val ib = rank.indexOf(b).let { if (it < 0) rank.size else it }
        return ia.compareTo(ib)
    }
}
