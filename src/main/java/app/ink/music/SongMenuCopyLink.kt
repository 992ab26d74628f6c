/*
 * Runs as a coroutine that copies a song's link through SongLink.copy and reports progress in
 * copying, moving from a searching message to success or failure, then closes the menu tied to
 * shown.
 */
package app.ink.music

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class SongMenuCopyLink(
    private val song: Song,
    private val copying: MutableState<String?>,
    private val shown: MutableTransitionState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        copying.value = "finding the link"
        copying.value = if (SongLink.copy(song)) "link copied" else "no link found"
        // Keeps the result message visible for 700 ms before the menu closes.
        delay(700)
        closeMenu(shown)
    }
}
