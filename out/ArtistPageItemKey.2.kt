/*
 * Adapts a per-item key function to an index lookup that returns key(items[index]).
 */
package app.ink.music

private class ArtistPageItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
                    override fun invoke(index: Int): Any? =
                        key(items[index])
                }
