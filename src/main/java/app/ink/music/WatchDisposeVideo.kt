/*
 * Builds a DisposableEffect's dispose step, which clears the shared Watching.toggle hook.
 */
package app.ink.music

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/** Drops the play toggle and closes the video when the page goes. */
fun DisposableEffectScope.disposeVideo(v: Video?): DisposableEffectResult =
    onDispose {
        Watching.toggle = null
        // Skipped when no video was given.
        v?.close()
    }
