/*
 * Sets the produced state to the art that Picks gives for the shown pick's record.
 */
package app.ink.music

import androidx.compose.runtime.ProduceStateScope

suspend fun ProduceStateScope<String?>.newFromYoursArt(s: Picks.Shown) {
    value = Picks.artOf(s, s.pick.record)
}
