package app.ink.music

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** songs for the 'on this day' picks; fetched in parallel on the IO dispatcher, six at a time */
suspend fun CoroutineScope.onThisDayFound(picked: List<Pair<String, String>>): List<Song?> =
    picked.chunked(6).flatMap { batch -> batch.map { (a, t) -> async(Dispatchers.IO) { findSong(t, a) } }.awaitAll() }
