/*
 * Returns a key function that ignores its item and always gives null.
 */
package app.ink.music

private fun NullItemKey(): (Any?) -> Any? {
    return { it: Any? -> null }
}
