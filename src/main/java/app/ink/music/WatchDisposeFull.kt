package app.ink.music

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/** Leaves full screen when the page goes. */
fun DisposableEffectScope.disposeFull(): DisposableEffectResult =
    onDispose { Watching.full.value = false }
