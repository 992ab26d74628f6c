package app.ink.music

import androidx.compose.runtime.ProduceStateScope

/** `produceState`'s producer body — a shelf entry's artwork, resolved by [Picks.artOf]. */
private suspend fun ProduceStateScope<String?>.shelfArt(s: Picks.Shown) { value = Picks.artOf(s, s.pick.record) }
