/*
 * Loads a bundled festival list once and, for a chosen festival, fetches artists' top songs
 * concurrently on the IO dispatcher, then hands them interleaved to Player.
 */
package app.ink.music

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** Curated festivals, read from a bundled resource so no network is needed to list them. */
object Fests {
    /**
     * Built on first access; a missing or unreadable resource falls back to parsing "{}".
     */
    val all: List<Festivals.Festival> by lazy {
        Festivals.read(
            runCatching { Fests::class.java.getResourceAsStream("/ink-festivals.json")!!.reader().buffered().use { it.readText() } }.getOrDefault("{}")
        )
    }

    /** Start playback of a festival's line-up; returns false when no playable songs were found. */
    suspend fun play(f: Festivals.Festival): Boolean {
        val songs: List<Song> =
            withContext(Dispatchers.IO) {
                val each = coroutineScope {
                    // Looks up at most 16 artists in parallel, keeping up to two tube songs each;
                    // a lookup timing out after 10 seconds or finding nothing gives an empty list.
                    f.artists.take(16).map { async { withTimeoutOrNull(10_000) { Artists.of(it, "").firstOrNull { a -> a != null } }?.top?.filter { it.tube }?.take(2).orEmpty() } }
                        .awaitAll()
                }
                // Interleave: every artist's first song, then every artist's second song
                (0 until 2).flatMap { i -> each.mapNotNull { it.getOrNull(i) } }
            }
        return songs.isNotEmpty().also {
            if (it) {
                // Radio mode is switched on before playback only when it is off.
                if (!Player.radio.value) Player.radio(true)
                Player.play(songs)
            }
        }
    }

}
