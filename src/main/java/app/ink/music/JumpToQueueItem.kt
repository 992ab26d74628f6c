/*
 * Callback object binding a fixed index to the player's jump call.
 */
package app.ink.music

/**
 * Makes the song at [index] the current one.
 */
class JumpToQueueItem(
    private val index: Int,
) : () -> Unit {
    override fun invoke() = Player.jump(index)
}
