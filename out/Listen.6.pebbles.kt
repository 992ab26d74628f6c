package app.ink.music

/** Shelf of recent releases by the artists the listener plays. */
@Composable
private fun NewFromYours(list: List<Picks.Shown>, open: (Page) -> Unit) = Column {
    Section("NEW FROM YOUR ARTISTS", "out this week or picked by critics, by artists you play")
    Shelf {
        // Each tile builds a new Album from the pick's artist, title, art and key, so the record
        // page receives the same key as the pick.
        items(list) { pick ->
            Pebble(
                art = pick.album.art, title = pick.album.title, lines = listOf(pick.album.artist),
                width = 168, height = 168, round = RoundedCornerShape(12.dp),
                tag = pick.ribbon(),
                onClick = {
                    open(Page.RecordPage(Album(pick.album.artist, pick.album.title, pick.album.art, key = pick.album.key)))
                },
            )
        }
    }
}

/** Shelf of critics' picks ordered by closeness to the listener's taste. */
@Composable
private fun PickedForYou(list: List<ForYou.Placed<Picks.Shown>>, open: (Page) -> Unit) {
    // Collected once, outside the items, so the whole row shares one subscription. Each click
    // lambda captures the taste value from the latest composition.
    val taste by Fresh.taste.collectAsState()
    Column {
        Section("PICKED FOR YOU", "the critics' favorites, nearest you first, with a few stretches")
        Shelf {
            items(list) { placed ->
                val pick = placed.item
                // Stretch picks get Ink.ShadeDim text to set them apart. Other picks pass null and
                // keep the default.
                Pebble(
                    art = pick.album.art, title = pick.album.title, lines = listOf(pick.album.artist),
                    width = 168, height = 168, round = RoundedCornerShape(12.dp),
                    tag = pick.ribbon(),
                    text = if (placed.stretch) Ink.ShadeDim else null,
                    onClick = {
                        ForYou.stamp(Where.read(), taste); open(
                            Page.RecordPage(
                                Album(pick.album.artist, pick.album.title, pick.album.art, key = pick.album.key),
                            ),
                        )
                    },
                )
            }
        }
    }
}

/** Adds a titled row of albums to the list; nothing is added when [albums] is empty. */
private fun LazyListScope.records(label: String, line: String, albums: List<Album>, open: (Page) -> Unit) {
    // Returning before item() means an empty list shows no section header either.
    if (albums.isEmpty()) return
    item {
        Column {
            Section(label, line)
            LazyRow(
                contentPadding = PaddingValues(horizontal = 18.dp),
                horizontalArrangement = Knob.Gap8,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Keying by id keeps each tile's identity when the list changes. LazyRow rejects
                // duplicate keys.
                items(albums, key = { it.id }) { album ->
                    val tail = when (val base = album.base) {
                        // With no base, the tail is null and only the artist line has text.
                        // Otherwise an enriched base uses over and a plain one uses lib. For
                        // example, over = 12 gives "12 tracks".
                        null -> null
                        else -> if (base.enriched) base.over else base.lib
                    }
                    Pebble(
                        art = album.art,
                        title = album.title,
                        lines = listOf(album.artist, tail?.let { "$it tracks" }),
                        width = 168, height = 168,
                        round = RoundedCornerShape(12.dp),
                        onClick = { open(Page.RecordPage(album)) },
                        onColours = null,
                    )
                }
            }
        }
    }
}
