/*
 * Turns a per-item content-type function into an index-based one by reading items[index] first.
 */
package app.ink.music

private class ArtistPageItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
                    override fun invoke(index: Int): Any? =
                        contentType(items[index])
                }
