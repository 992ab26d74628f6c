package app.ink.music

import kotlinx.coroutines.CoroutineScope

/* Whether Solve has a runtime. */
private val RuntimeCheck: suspend CoroutineScope.() -> Boolean = { Solve.runtime != null }
