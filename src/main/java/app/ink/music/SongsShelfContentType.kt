/*
 * Answers content-type queries for shelf positions, always with null.
 */
package app.ink.music

/**
 * The shelf's items share no content type: every position yields null.
 */
internal class SongsShelfContentType(private val items: List<Song>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
