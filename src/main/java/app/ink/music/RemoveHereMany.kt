package app.ink.music

/**
 * Removes several songs from list id by song id, not position.
 */
internal class RemoveHereMany(private val id: String) : (List<Song>) -> Unit {
    override fun invoke(many: List<Song>) {
        HereLists.removeAll(id, many.map { it.id })
    }
}
