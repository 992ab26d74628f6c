/*
 * Returns to a queue spot after a delay, dropped if that spot changed or another mpv replaced this
 * one.
 */
package app.ink.music

import kotlinx.coroutines.delay

// After a short beat, if the song is still at that spot and the player unchanged,
// jump back to it.
internal suspend fun Mpv.listenBack(at: Int, s: Song) {
    delay(300)
    if (Player._queue.value.getOrNull(at)?.id != s.id || Player.mpv !== this) return
    Log.d("again, the other way: ${s.id}")
    // The time and song are stored before the jump.
    Player.wentBackAt = System.currentTimeMillis(); Player.wentBackTo = s.id; Player.jump(at)
}
