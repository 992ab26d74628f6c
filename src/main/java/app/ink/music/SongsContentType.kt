/*
 * Gives null for every index, reading items[index] first so a bad index still throws.
 */
package app.ink.music

// items have no content type
private class SongsContentType<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]; return null
    }
}
