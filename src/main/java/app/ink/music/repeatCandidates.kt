/*
 * Turns raw play history into a ranked list of songs, reading the liked list once through its
 * current value.
 */
package app.ink.music

import androidx.compose.runtime.State

/**
 * The songs worth replaying: anything heard at least twice in the last 30 days,
 * most-repeated first, resolved through the [Library] and then the liked songs,
 * capped at 12.
 */
internal suspend fun repeatCandidates(liked: State<List<Song>>): List<Song> {
    // 30 days in milliseconds
    val cutoff = System.currentTimeMillis() - 2592000000L
    // liked songs by id, used when the library doesn't know a heard track
    val tubeAlbums = liked.value.associateBy { it.id }
    // A play exactly at the cutoff is excluded by the strict comparison, and picks that resolve to
    // no song are dropped before take(12), so they never use up one of the 12 slots.
    return History.read()
        .filter { it.at > cutoff }
        .groupingBy { it.id }
        .eachCount()
        .filter { it.value >= 2 }
        .entries
        .sortedByDescending { it.value }
        .mapNotNull { (pick, _) ->
            Library.song(pick) ?: tubeAlbums[pick]
        }
        .take(12)
}
