/*
 * Returns one menu group holding a single entry that runs ShowAlbumAction for the album.
 */
package app.ink.music

/** Menu for a tube album: show it in ink music again. */
private class AlbumMenu(val t: TubeAlbum) : () -> List<List<Pair<String, () -> Unit>>> {
    override fun invoke() =
        listOf(listOf("show in ink music" to ShowAlbumAction(t)))
}
