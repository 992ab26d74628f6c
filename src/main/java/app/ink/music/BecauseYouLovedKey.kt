/*
 * Turns a key function that takes an index and a song into an index-only one over items.
 */
package app.ink.music

fun BecauseYouLovedKey(key: (Int, Song) -> Any, items: List<Song>): (Int) -> Any = { index -> key(index, items[index]) }
