/*
 * Fills a produceState value with the pick's art, passing its record flag along.
 */
package app.ink.music

import androidx.compose.runtime.ProduceStateScope

/** Emit the art for a shown pick. */
suspend fun ProduceStateScope<String?>.loadPickArt(shown: Picks.Shown) {
  value = Picks.artOf(shown, shown.pick.record)
}
