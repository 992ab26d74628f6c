/*
 * Answers one socket, logging any failure, and then closes it whether or not answering failed.
 */
package app.ink.music

import java.net.Socket

internal fun SyncHub.answerAndClose(socket: Socket) {
    runCatching { answer(socket) }.onFailure { Log.d("sync: $it") }
    runCatching { socket.close() }
}
