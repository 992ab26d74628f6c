/*
 * Gives the grid one key per index by applying key to items[index].
 */
package app.ink.music

class ListsTilesSecondKey(
    private val key: (@JvmSuppressWildcards Any?) -> Any,
    private val items: List<@JvmSuppressWildcards Any?>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
