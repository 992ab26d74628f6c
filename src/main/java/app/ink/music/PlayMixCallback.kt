/*
 * Callback that, when invoked, launches Mixes.play(m) as a new coroutine in mixScope and returns
 * at once.
 */
package app.ink.music

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class PlayMixCallback(private val mixScope: CoroutineScope, private val m: Mixes.Mix) :
    () -> Unit { override fun invoke() { mixScope.launch { Mixes.play(m) } } }
