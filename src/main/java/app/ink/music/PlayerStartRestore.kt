/*
 * Waits up to ten seconds for songs, then always restores the player.
 */
package app.ink.music

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun playerStartRestore() {
    withTimeoutOrNull(10_000) { playerStartSongs() }
    Player.restore()
}
