package app.ink.music

/**
 * Removes a batch of songs from Offline by id in one call.
 */
private object RemoveOfflineMany : (List<Song>) -> Unit {
    override fun invoke(many: List<Song>) {
        Offline.remove(many.map { it.id })
    }
}
