/*
 * Maps every item to a null key, whatever the argument is.
 */
package app.ink.music

private object ArtistPageNoKey : (Any?) -> Any? {
                        override fun invoke(p1: Any?): Any? =
                            null
                    }
