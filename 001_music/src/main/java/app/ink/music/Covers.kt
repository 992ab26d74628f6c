/*
 * Gives a composable the cached cover at once, then upgrades it in a coroutine that restarts
 * whenever the album or size changes.
 */
package app.ink.music

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import kotlinx.coroutines.delay

// The cover of a song's album: the one kept in memory at once, then loaded until it's at
// least nine tenths of [px] wide; while the cover is still awaited, asked again every 61s.
@Composable
fun rememberCover(song: Song?, px: Int = 640): Cover? =
    produceState(song?.let { Covers.kept(it.albumId) }, song?.albumId, px) {
        value = song?.let { Covers.kept(it.albumId) }
        // With px 640 the loop runs until the width is at least 576.
        while (song != null && (value?.image?.width ?: 0) < px * 9 / 10) {
            // A failed load keeps the cover already shown.
            value = Covers.of(song, px) ?: value
            if (!Covers.waiting(song.albumId)) break
            delay(61_000)
        }
    }.value
