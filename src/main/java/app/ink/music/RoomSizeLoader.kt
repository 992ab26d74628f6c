/*
 * A suspending block that returns Covers.room() as a Long.
 */
package app.ink.music

import kotlinx.coroutines.CoroutineScope

private val RoomSizeLoader: suspend CoroutineScope.() -> Long = { Covers.room() }
