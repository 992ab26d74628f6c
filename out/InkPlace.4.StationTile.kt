package app.ink.music

/** A curated station's tile, with a menu to play it or copy its song's title. */
@Composable
private fun StationTile(c: Stations.Curated, aired: Curation.Aired, onClick: () -> Unit) {
    // Keyed on onClick and c, so the menu list is rebuilt only when either changes; it holds one
    // group with two entries.
    val menu = remember(onClick, c) {
        { listOf(listOf("play" to onClick, "copy name" to { copyText(c.song.title) })) }
    }
    WithMenu(menu) {
        val song = c.song
        val label = WeekA11y.ofSong(song)
        // The tile's info action and the caption share this peek, while the tile's click runs
        // onClick, as the menu's play entry does.
        val open = { InkPeek.open(PeekTarget.CuratedSong(Curation.Graph.Star(song, c), aired)) }
        ItemTile(
            song = song,
            size = 112.dp,
            round = false,
            label = label,
            onInfo = open,
            modifier = Modifier.haptic(DropHaptics.open).clickable(role = Role.Button) { onClick() }
        )
        ItemTileCaption(song.title, song.artist, onClick = open, onInfo = open)
    }
}
