/*
 * Click callback that opens the record page for album r by its id.
 */
package app.ink.music

internal class RecordOpen(private val open: (Page) -> Unit, private val r: Album) : () -> Unit {

    override fun invoke() = open(Page.Record(r.id))
}
