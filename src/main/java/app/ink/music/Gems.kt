/*
 * Turns Last.fm track statistics into a small weight and orders songs by such weights. heard
 * fetches listener and play counts for one track. bonus maps them to a score that peaks for
 * mid-obscurity tracks with many replays per listener. arc then puts the two strongest items at
 * the ends of a list.
 */
package app.ink.music

import org.json.JSONObject

/** Obscurity from Last.fm listener and play counts. */
object Gems {

    /** A track's Last.fm [listeners] and all-time [plays]; [plays] is 0 when Last.fm gives none. */
    data class Heard(val listeners: Long, val plays: Long)

    /** `null` when there is no key, Last.fm has no listener count for the track, or the lookup fails. */
    fun heard(title: String, artist: String, key: String): Heard? = runCatching {
        /**
         * An empty key skips the request entirely.
         */
        if (key.isEmpty()) return@runCatching null
        val obj = JSONObject(Curation.get(
            "https://ws.audioscrobbler.com/2.0/?method=track.getinfo" +
            "&artist=${urlEncode(artist.substringBefore(", "))}" +
            "&track=${urlEncode(title)}&autocorrect=1&api_key=$key&format=json"))
            .optJSONObject("track") ?: return@runCatching null
        /**
         * Without a parseable listener count the result is null, while a missing play count
         * becomes 0.
         */
        val listeners = obj.optString("listeners").toLongOrNull() ?: return@runCatching null
        Heard(listeners, obj.optString("playcount").toLongOrNull() ?: 0L)
    }.getOrNull()

    /** Weight from obscurity, with replays per listener as a modifier. */
    fun bonus(h: Heard?): Float {
        if (h == null || h.listeners <= 0) return 0f
        // Tracks with 10,000 to 30,000 listeners score highest here, and those at 1.5 million or
        // more go negative.
        val gem = when {
            h.listeners < 3_000L   -> 4
            h.listeners < 10_000L  -> 7
            h.listeners < 30_000L  -> 9
            h.listeners < 100_000L -> 6
            h.listeners < 400_000L -> 2
            h.listeners < 1_500_000L -> 0
            else -> -2
        }
        val repeat = h.plays.toDouble() / h.listeners
        val loved = when {
            h.listeners >= 400_000L -> 0     // famous *and* replayed is a hit, not a gem
            repeat >= 6  -> 8
            repeat >= 3  -> 5
            repeat >= 1.5 -> 2
            else -> 0
        }
        // Example: 20,000 listeners and 80,000 plays give gem 9 and repeat 4, so loved is 5 and
        // the result 1.4.
        return (gem + loved) / 10f
    }

    /** Strongest first and the second strongest last; the rest keep their order in the middle. */
    fun <T> arc(songs: List<T>, strength: (T) -> Float): List<T> {
        if (songs.size < 3) return songs
        // sortedByDescending is stable, so tied strengths keep their original order when the
        // opener and closer are chosen.
        val ranked = songs.sortedByDescending(strength)
        val opener = ranked[0]
        val closer = ranked[1]
        // Removal compares by identity, so every occurrence of the opener or closer instance
        // leaves the middle.
        return listOf(opener) + songs.filter { it !== opener && it !== closer } + listOf(closer)
    }
}
