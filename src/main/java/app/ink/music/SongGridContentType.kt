/*
 * Returns null for any index after reading items[index], so an out-of-range index still throws.
 */
package app.ink.music

// items have no content type
private class SongGridContentType<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]; return null
    }
}
