package app.ink.music

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/** Clears the set value when the page goes, but only if it still belongs to this clip. */
fun DisposableEffectScope.disposeSet(c: MusicVideos.Clip): DisposableEffectResult =
    onDispose { if (Watching.set.value?.first == c.id) Watching.set.value = null }
