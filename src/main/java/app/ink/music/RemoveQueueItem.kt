/*
 * Callback object binding a fixed index to the player's remove call.
 */
package app.ink.music

/**
 * Removes the song at [index] from the queue.
 */
class RemoveQueueItem(
    private val index: Int,
) : () -> Unit {
    override fun invoke() = Player.remove(index)
}
