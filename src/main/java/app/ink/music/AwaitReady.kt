/*
 * Blocks the calling thread on the future and returns its result.
 */
package app.ink.music

import java.util.concurrent.CompletableFuture

private suspend fun awaitReady(ready: CompletableFuture<Boolean>): Boolean =
    ready.get()
