/*
 * Supplies the menu for t: one group for opening and one for hiding, each a label with its action.
 */
package app.ink.music

private class TubeAlbumMenu(private val open: (Page) -> Unit, private val t: TubeAlbum) :
    () -> List<List<Pair<String, () -> Unit>>> by {
        /**
         * Each call builds new action objects.
         */
        listOf(
            listOf("open" to OpenTubeAlbumFromMenu(open, t)),
            listOf("hide" to HideTubeAlbumAction(t)),
        )
    }
