/*
 * Opens the record page by album id; throws ClassCastException unless r is an Album.
 */
package app.ink.music

private class AlbumRecordOpenAction(
    private val open: (Page) -> Unit,
    private val r: Any
) : () -> Unit {

    override fun invoke() {
        open(Page.Record((r as Album).id))
    }
}
