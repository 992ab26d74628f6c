/*
 * Pulls every seed's radio at once, scores each song by how often and how high it appears, and
 * drops heard, owned and odd songs while keeping at most two per lead artist. Up to twice n
 * survivors are then rated, at most four at a time, and the n best are spaced apart and ordered by
 * Gems.arc using their ratings.
 */
package app.ink.music

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Picks up to [n] songs that the seeds' radios agree on, skipping heard and owned ones, ordered by [Gems.arc]. */
suspend fun fromRadios(
    seeds: List<Radio.Seed>,
    n: Int,
    heard: Set<String>,
    mine: Set<String>,
): List<Song> = coroutineScope {
    // Every seed's radio is pulled at once.
    val perSeed = seeds.map { s -> async { songsFor(s) } }.awaitAll()

    // Each appearance adds a weight that falls with the song's position in its list.
    val votes = LinkedHashMap<String, Pair<Song, Float>>()
    for (list in perSeed) list.forEachIndexed { i, s ->
        val k = Radio.key(s.title, s.artist)
        val (_, w) = votes[k] ?: (s to 0f)
        // Weight is 1 - i/(size+1), so in a three-song list the positions add 1, 0.75 and 0.5, and
        // a song leading two lists scores 2.
        votes[k] = s to w + (1f - i.toFloat() / (list.size + 1))
    }

    // Unheard, not owned and not odd; at most two songs per lead artist.
    val streak = HashMap<String, Int>()
    val pool = votes.entries.sortedByDescending { it.value.second }
        .map { it.key to it.value }
        .filter { (k, v) ->
            val song = v.first
            if (k !in heard && song.id !in heard && k !in mine && song.id !in mine
                    && !Radio.odd(song.title)) {
                // The lead artist is the lowercased text before the first comma.
                val artist = song.artist.lowercase().substringBefore(",").trim()
                // The pool is already sorted by score, so each artist keeps their two
                // highest-voted songs.
                if ((streak[artist] ?: 0) >= 2) {
                    false
                } else {
                    streak[artist] = (streak[artist] ?: 0) + 1
                    true
                }
            } else {
                false
            }
        }.take(n * 2).map { it.second }

    // Rate only the survivors, at most four at a time.
    val ask = Semaphore(4)
    val rated = pool.map { (song, radio) -> async(Dispatchers.IO) { ratedSong(song, radio, ask) } }
        .awaitAll()
    val picked = rated.sortedByDescending { it.second }.take(n)
    val weight = picked.associate { it.first.id to it.second }
    // Any song missing from the weight map counts as 0.
    Gems.arc(Radio.apart(picked.map { it.first }, ""), { weight[it.id] ?: 0f })
}

// A seed's radio; a failing one gives none.
private fun songsFor(s: Radio.Seed): List<Song> = runCatching { Radio.related(s) }.getOrDefault(emptyList())

// A song's radio vote raised by how much of a gem Last.fm says it is.
private suspend fun ratedSong(song: Song, radio: Float, ask: Semaphore): Pair<Song, Float> =
    ask.withPermit { song to radio + Gems.bonus(Gems.heard(song.title, song.artist, LastFm.key)) }
