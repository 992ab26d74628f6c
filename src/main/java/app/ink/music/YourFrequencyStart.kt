/*
 * Ranks the pool, wipes session collections under the YourFrequency lock, then posts playback to
 * the Swing event thread.
 */
package app.ink.music

import javax.swing.SwingUtilities

// Starts Your Frequency: picks an opener from your best-ranked songs, resets the session

// state and plays it. `starting` is cleared however this ends.

internal suspend fun startYourFrequency() {

try {

// Only real songs of yours: no stations, no episodes, nothing hidden.

val pool = TempoMixes.pool().filter { !it.station && !it.episode && !Blocked.hides(it) }

val ranked = YourFrequency.ranked(pool)

// Fewer than six ranked songs just gives a shorter list.
val openers = ranked.take(6)

// A random one of the top six, else any song of the pool; an empty pool starts nothing.

val opener = openers.shuffled().firstOrNull() ?: pool.shuffled().firstOrNull() ?: return

synchronized(YourFrequency) {

YourFrequency.started = System.currentTimeMillis(); YourFrequency.given.clear(); YourFrequency.went.clear()

YourFrequency.counted.clear(); YourFrequency.lately.clear()

// Set inside the same lock as the clears, so lock holders never see the reset without the opener's
// entry.
YourFrequency.given[Radio.key(opener.title,opener.artist)] = Triple("yours", "","yours")

}

YourFrequency.first.value = opener.id

val dials = YourFrequency.dials.value

Log.d("frequency: begun (${FrequencyMix.said(dials.tuned)}) on ${opener.title} - ${opener.artist}, ${pool.size} of yours")

// Plays on the Swing event thread as a one-song list starting at index 0.
SwingUtilities.invokeLater { Player.play(listOf(opener), 0) }

} finally { YourFrequency.starting.value = false }

}
