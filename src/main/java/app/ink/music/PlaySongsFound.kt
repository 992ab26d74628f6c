package app.ink.music

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Resolves the songs for up to the first 25 shown picks in parallel.
 *
 * Picks whose song cannot be found are dropped rather than reported as
 * failures.
 */
suspend fun CoroutineScope.playSongs(list: List<Picks.Shown>): List<Song> =
    list.take(25).map { p -> async { findSongFor(p) } }.awaitAll().filterNotNull()
