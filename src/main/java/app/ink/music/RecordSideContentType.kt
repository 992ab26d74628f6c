/*
 * Always yields null, but the records[i] read still throws for an index outside the list.
 */
package app.ink.music

/** Default `contentType` for itemsIndexed: reads the item and yields null. */
private class RecordSideContentType(private val records: List<Song>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        records[i]
        return null
    }
}
