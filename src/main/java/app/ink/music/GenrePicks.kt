/*
 * Fills in artist genre tags from Last.fm and keeps them in a JSON cache file. tag loads the saved
 * tags once, asks Genres which artists of all shown picks plus any extras still lack tags, reads
 * them one at a time with pauses under one mutex, and saves as it goes, bumping tagged after every
 * load or save.
 */
package app.ink.music

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Tags the artists of every shown pick, plus any extra artists handed in, with [Genres] from Last.fm,
 * saving the tags to the cache.
 */
object GenrePicks {
    /** Ticks whenever genres are loaded or saved, so readers can refresh. */
    val tagged = MutableStateFlow(0)
    private val one = Mutex()
    /**
     * Set even when reading the file fails, so a missing or unreadable file is tried only once.
     */
    @Volatile private var loaded = false

    private val file get() = File(Home.cache, "genre-tags.json")

    /** Every pick shown: records and songs plus the electronic picks, one per key. */
    fun all(): List<Picks.Shown> = (Picks.records.value + Picks.songs.value +
        Picks.electronic.value.map { Picks.Shown(it, it.art, listOf(it.from)) })
        .distinctBy { Curation.key(it.pick) }

    /**
     * Tags artists that [Genres] still misses, waiting 220 ms between requests and saving every 15.
     * [more] adds artists beyond those of [all].
     */
    suspend fun tag(more: Collection<String> = emptyList()) = withContext(Dispatchers.IO) {
        // In local mode only the saved tags are loaded, once; nothing is fetched.
        if (Local.on) { if (!loaded) { runCatching { Genres.load(file.readText()) }; loaded = true; tagged.value++ }; return@withContext }
        if (one.isLocked && more.isEmpty()) return@withContext   // a plain sweep steps aside while another one runs
        one.withLock {
            if (!loaded) { runCatching { Genres.load(file.readText()) }; loaded = true; tagged.value++ }
            if (LastFm.key.isBlank()) return@withLock
            val now = System.currentTimeMillis()
            // Plain sweeps take at most 300 artists, calls with extra artists up to 2000; one
            // timestamp serves the whole sweep.
            val missing = Genres.missing(all().map { it.pick.artist } + more, now).take(if (more.isEmpty()) 300 else 2000)
            missing.forEachIndexed { index, artist ->
                Genres.read(artist, LastFm.key, now)
                // Saves after reads 15, 30 and so on; with 40 artists missing, saves come after 15
                // and 30, and the final save below writes the last 10.
                if (index % 15 == 14) { keep(); tagged.value++ }
                delay(220)   // ~4/s
            }
            if (missing.isNotEmpty()) { keep(); tagged.value++ }
        }
    }

    /**
     * Write errors are swallowed, so a failed save never stops the sweep.
     */
    private fun keep() = runCatching { Home.write(file, Genres.save()) }
}
