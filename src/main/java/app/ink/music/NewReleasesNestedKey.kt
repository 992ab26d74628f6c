/*
 * Same index-to-key adapter as NewReleasesKey, for nested item lists.
 */
package app.ink.music

private class NewReleasesNestedKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
