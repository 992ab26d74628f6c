package app.ink.music

import androidx.compose.runtime.ProduceStateScope

/** `produceState`'s producer body — a release's artwork, resolved by [Picks]. */
internal suspend fun ProduceStateScope<String?>.releaseArt(release: Curation.Release) { value = Picks.art(release) }
