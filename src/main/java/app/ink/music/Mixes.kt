/*
 * Builds artist radio tiles from listening history and the library, and starts playback of a
 * chosen tile. `of` ranks artists, resolves each in turn with a timeout and emits a fresh snapshot
 * list after every success, while `play` queues the tile's hit song together with related songs.
 */
package app.ink.music

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Radios built out of what the user listens to. Artists are ranked by
 * their plays in the last ninety days of History, then by how many songs
 * of theirs are in the library; followed artists come first. Each tile is
 * seeded from the artist's first YouTube top song.
 */
object Mixes {

    /** Emits the growing list of mixes as each artist resolves. */
    fun of(songs: List<Song>): Flow<List<Mix>> = flow {
        val since = System.currentTimeMillis() - 90L * 24 * 60 * 60 * 1000
        val heard = History.read()
            .filter { it.at >= since }
            .groupingBy { it.artist.substringBefore(", ").lowercase() }
            .eachCount()
        val mine = songs.filterNot { it.station }
            .groupBy { if (it.albumArtist.isBlank()) it.artist.substringBefore(", ") else it.albumArtist }
            .filterKeys { it.isNotBlank() && it != "unknown" && !it.equals("various artists", true) }
            .entries.sortedByDescending { (heard[it.key.lowercase()] ?: 0) * 1000 + it.value.size }
            .map { it.key }
        val artists = (Follows.all.value.map { it.name } + mine)
            .distinctBy { it.lowercase() }.take(8)
        val out = ArrayList<Mix>()
        val log = System.nanoTime()
        for (name in artists) {
            val t = System.nanoTime()
            // A timeout or a flow ending without a non-null value gives null, and that artist is
            // skipped.
            val info = withTimeoutOrNull(8000L) { Artists.of(name, "").firstOrNull { it != null } }
            if (Log.on) Log.d("mixes: $name ${(System.nanoTime() - t) / 1_000_000} ms" +
                " (${(System.nanoTime() - log) / 1_000_000} ms in)" + if (info == null) ", none" else "")
            if (info == null) continue
            val hit = info.top.firstOrNull { it.tube } ?: continue
            val face = info.photo?.let { faceSong(name, it, true) } ?: hit
            out += Mix(info.name, face, hit)
            // Emits a copy so collectors never see later additions to `out`.
            emit(out.toList())
        }
    }.flowOn(Dispatchers.IO)

    data class Mix(val name: String, val face: Song, val hit: Song)

    suspend fun play(m: Mix) {
        // While casting, the whole queue is sent at once; otherwise the hit starts first and
        // related songs are attached after fetching.
        if (Casting.on.value != null) {
            val more = withContext(Dispatchers.IO) { YouTube.related(m.hit.id) }
            Player.play(listOf(m.hit) + more)
        } else {
            Player.play(listOf(m.hit))
            val more = withContext(Dispatchers.IO) { YouTube.related(m.hit.id) }
            Player.follow(m.hit, more)
        }
    }
}
