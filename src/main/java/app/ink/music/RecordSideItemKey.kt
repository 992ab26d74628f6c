/*
 * Adapts a two-argument key function to index-only lookup; an out-of-range index throws before key
 * runs.
 */
package app.ink.music

/** `key = { i -> key(i, records[i]) }` as a callable for itemsIndexed. */
private class RecordSideItemKey(
    private val key: (Int, Song) -> Any?,
    private val records: List<Song>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(i, records[i])
}
