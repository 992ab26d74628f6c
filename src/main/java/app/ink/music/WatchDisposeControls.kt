package app.ink.music

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/** Drops the seek and full-screen hooks when the page goes. */
fun DisposableEffectScope.disposeControls(): DisposableEffectResult =
    onDispose { Watching.seekBy = null; Watching.setFull = null }
