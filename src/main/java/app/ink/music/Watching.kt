/*
 * Process-wide holder of playback callbacks and flags; the callbacks stay null until assigned, and
 * at returns 0 until replaced.
 */
package app.ink.music

import kotlinx.coroutines.flow.MutableStateFlow

object Watching{@Volatile var toggle: (() -> Unit)? = null
val full = MutableStateFlow(false)

 @Volatile var seekBy: ((Long) -> Unit)? = null
@Volatile var setFull: ((Boolean) -> Unit)? = null

 val set = MutableStateFlow<Pair<String,String>?>(null)
@Volatile var at: () -> Long=  { 0L }

 @Volatile var paused = false}
