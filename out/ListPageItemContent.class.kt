package app.ink.music

/** The row content for one song of a playlist page. */
private class ListPageItemContent(
    private val items: List<IndexedValue<Song>>,
    private val id: String,
    private val open: (Page) -> Unit,
    private val order: List<Song>,
    private val covers: State<Boolean>
) : LazyItemScope.(Int) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope, it: Int) {
        // it is the position in the lazy list, while i is the index carried by the IndexedValue,
        // and only i keys the here action.
        val (i, x) = items[it]
        // Because of the remember keys, each action is rebuilt only when the song changes, or when
        // the id and i change. The trailing lambda hands the whole order list to Player.play.
        SongRow(x,
            meta = (x.artist + "  ·  " + x.album).lowercase(), open = open,
            thumb = covers.value, onVisible =
                if (id == "ink:kept") remember(x) { keptAction(x) }
                else if (id.startsWith("here:")) remember(id, i) { hereAction(id, i) } else null,
            saver = if (id == "ink:kept") remember { keptCallback }
                else if (id.startsWith("here:")) remember(id) { hereCallback(id) } else null,
            order = order) { Player.play(order, it) }
    }
}
