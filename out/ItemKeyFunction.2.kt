/*
 * Adapts an (index, song) key to an index-only key lambda.
 */
package app.ink.music

private class ItemKeyFunction(private val key: (Int, Song) -> Any, private val items: List<Song>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
