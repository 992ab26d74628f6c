/*
 * Turns a queue that another device reported as JSON into an Offer of our own matched songs, and
 * hands playback over when that offer is taken. offer filters the reported queue through the
 * caller's resolver and remaps the reported index onto the filtered list. Offer estimates the live
 * position from its timestamps. take releases the peer, starts the songs on the cast target or
 * locally, and then publishes the taken offer's at into dismissed, the one shared state here.
 */
package app.ink.music

import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import java.util.Locale
import kotlin.ranges.coerceIn

/**
 * The "continue here" offer: what another device was playing, resolved against our own songs, and taking it over.
 */
object Continue {

    /**
     * Builds an offer from a reported queue. Entries [resolve] can't match are left out; null when nothing matched
     * or the song at the reported index wasn't among the matches.
     */
    fun offer(from: String, o: JSONObject, resolve: (JSONObject) -> Song?, peer: String = ""): Offer? {
        // A payload without a queue array yields no offer, and a missing index reads as 0.
        val q = o.optJSONArray("queue") ?: return null
        val index = o.optInt("index")
        val songs = ArrayList<Song>()
        var at = -1
        for (i in 0 until q.length()) {
            // at becomes the slot in the filtered list, not the reported index: with a queue of
            // four, index 2 and entry 1 unmatched, songs holds entries 0, 2 and 3 and at is 1.
            val s = q.optJSONObject(i)?.let(resolve) ?: continue
            if (i == index) at = songs.size
            songs.add(s)
        }
        if (songs.isEmpty() || at < 0) return null
        // The sender id is lowercased under Locale.ROOT so it doesn't vary with the device's
        // language; absent fields fall to 0, false or an empty string.
        return Offer(
            from.lowercase(Locale.ROOT), songs, at, o.optLong("position"), o.optBoolean("playing"),
            o.optLong("at"), peer, o.optString("device"), o.optLong("positionAt"), told = o.optLong("length"),
        )
    }

    /**
     * What that other device was playing, as songs of our own. [told] is the length it reported, used when the
     * matched song names none of its own.
     */
    data class Offer(
        val from: String,
        val songs: List<Song>,
        val index: Int,
        val position: Long,
        val playing: Boolean,
        val at: Long,
        /** The peer this came off, so [take] can ask it to give the music up; blank when there is none. */
        val peer: String = "",
        val device: String = "",
        val positionAt: Long = 0L,
        /** When this offer was made here. */
        val seen: Long = System.currentTimeMillis(),
        val told: Long = 0L,
    ) {
        /** The song the offer is on. */
        val song: Song get() = songs[index]
        /** The matched song's duration, or when that names none, the reported length. */
        val length: Long get() = song.duration.takeIf { it > 0L } ?: told
        /** Still playing and made within the last three minutes. */
        val live: Boolean get() = playing && System.currentTimeMillis() - seen < 3 * 60_000
        /** Where it is now: the reported position plus the time since it was reported, capped at ten minutes. */
        fun positionNow(): Long = if (!playing || positionAt <= 0) position
            else position + (System.currentTimeMillis() - positionAt).coerceIn(0L, 600_000L)
    }

    /** The [Offer.at] of the last offer taken. */
    val dismissed = MutableStateFlow(0L)

    /**
     * Take it back: the peer is asked to give the music up, then it plays on the current speaker if one is on,
     * otherwise on this device.
     */
    fun take(o: Offer) {
        // Resume where it is now, unless that's near the start or it's a station.
        val at = o.positionNow().takeIf { it > 5_000 && !o.song.station } ?: 0L
        if (o.peer.isNotEmpty()) {
            // A peer recorded as a hub is sent a pause; any other peer is marked handed instead.
            if (SyncHub.kept.peers().find { it.id == o.peer }?.hub == true)
                SyncHub.steer(o.peer, "pause")
            else {
                // Mark the peer as handed and wake anyone waiting on the hand-over.
                SyncHub.kept.handed(o.peer, System.currentTimeMillis())
                // notifyAll needs the monitor of handing to be held, hence the synchronized block
                // around it.
                synchronized(SyncHub.handing) { (SyncHub.handing as Object).notifyAll() }
            }
        }
        val c = Casting.on.value
        // An active cast target takes precedence over local playback.
        if (c != null) Casting.play(c, o.songs, o.index, at)
        else Player.takeBack(o.songs, o.index, at, true)
        dismissed.value = o.at
    }
}
