/*
 * Turns an album tap into a navigation request that carries only the album's id.
 */
package app.ink.music

/**
 * Opens the record page of [album].
 */
internal class RecordOpenAction(private val open: (Page) -> Unit, private val album: Album) : () -> Unit {
    override fun invoke() = open(Page.Record(album.id))
}
