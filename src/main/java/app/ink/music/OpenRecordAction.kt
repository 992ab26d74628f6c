/*
 * No-argument callback opening the record page for an album's id.
 */
package app.ink.music

private class OpenRecordAction(private val open: (Page) -> Unit, private val album: Album) : () -> Unit {
    override fun invoke() = open(Page.Record(album.id))
}
