/*
 * Sets the album's HiddenLists entry, keyed by TubeAccount.listId, to false.
 */
package app.ink.music

internal class ShowAlbumAction(val t: TubeAlbum) : () -> Unit {
    override fun invoke() {
        HiddenLists.set(TubeAccount.listId(t), false)
    }
}
