package app.ink.music

/**
 * Update stages: offered, downloading with a part, installing, or failed with a reason.
 */
sealed interface Updating {
    data object Offered : Updating
    data class Down(val part: Float) : Updating
    data object Installing : Updating
    data class Failed(val why: String) : Updating
}
