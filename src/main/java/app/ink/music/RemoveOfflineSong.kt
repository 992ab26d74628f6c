/*
 * A no-argument action that removes one song from Offline by id.
 */
package app.ink.music

private class RemoveOfflineSong(private val song: Song) : () -> Unit {
    override fun invoke() {
        Offline.remove(listOf(song.id))
    }
}
