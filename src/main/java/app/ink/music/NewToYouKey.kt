/*
 * Turns a key function that takes an index and an item into an index-only one, and out-of-range
 * indexes throw.
 */
package app.ink.music

fun NewToYouKey(key: (Int, Any) -> Any, list: List<Any>): (Int) -> Any = { i -> key(i, list[i]) }
