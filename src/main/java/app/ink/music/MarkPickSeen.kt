/*
 * Records a pick as shown in Fresh.seen under its derived key.
 */
package app.ink.music

/** Mark a recommendation seen, keyed on [Fresh.key] of its pick. */
suspend fun markPickSeen(shown: Picks.Shown) {
  Fresh.seen.shown(Fresh.key(shown.pick))
}
