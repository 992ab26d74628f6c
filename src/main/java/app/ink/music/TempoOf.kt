/*
 * Pairs a song with its Tempos reading, or gives null if either is missing.
 */
package app.ink.music

internal suspend fun tempoOf(f: () -> Song?): Pair<Song, Tempos.Read>? { val song = f() ?: return null; return Tempos.of(song)?.let { song to it } }
