/*
 * Same index adapter for content types: looks up items[index], then applies contentType.
 */
package app.ink.music

private class ArtistVideosTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
