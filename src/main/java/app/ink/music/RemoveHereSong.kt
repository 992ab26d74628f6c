package app.ink.music

/**
 * Removes by a position fixed at creation, not by song identity.
 */
internal class RemoveHereSong(private val id: String, private val index: Int) : () -> Unit {
    override fun invoke() {
        HereLists.remove(id, index)
    }
}
