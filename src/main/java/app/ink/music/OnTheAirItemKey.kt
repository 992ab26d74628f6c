/*
 * Adapts a per-item key function so keys are looked up by list index.
 */
package app.ink.music

private class OnTheAirItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
