package app.ink.music

/**
 * Emits one lazy item per placed card, keyed by pickedForYouKey; tapping a card opens the Store
 * tab with a search for the album title.
 */
private fun LazyListScope.pickedForYou(
    list: List<ForYou.Placed<Picks.Shown>>,
    open: (Page) -> Unit,
    taste: State<My.Taste?>,
) {
    items(list, key = { pickedForYouKey(it) }) { placed ->

        Column {
            val a = placed.card.pick.album
            val owned = placed.card.owned
            // Owned albums show only the title; others append the price with two decimals, so a
            // priceUsd of 9.5 gives "Title  ·  $9.50".
            Section(if (owned) a.title else "${a.title}  ·  $${"%.2f".format(a.priceUsd)}", placed.card.blurb)

            Menu({ open(Page.Music(MusicTab.Store, search = a.title)) }) {
                AsyncImage(a.cover, null, Modifier.fillMaxSize().background(Ink.wash2), contentScale = ContentScale.Crop)

                // The transparent-to-dark gradient sits behind the bottom-aligned text so the
                // title stays readable over any cover.
                Column(Modifier.align(Alignment.BottomStart).fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xee07070B)))).padding(14.dp), verticalArrangement = Arrangement.Bottom) {
                    Text(a.title, style = TextStyle(Ink.bone, 15, 600, -0.3.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (a.artist.isNotEmpty()) Meta(a.artist, Modifier.basicMarquee().padding(top = 1.dp))

                    if (placed.card.why.isNotEmpty())
                        // The reasons are joined with a dot, so ["A", "B"] reads "since you play A
                        // · B"; the marquee scrolls text that is too long for one line.
                        Text("since you play ${placed.card.why.joinToString(" · ")}", style = TextStyle(Ink.fade, 9, 400, 0.2.sp), maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.basicMarquee().padding(top = 1.dp))
                }

                if (owned) Text("yours", Modifier.padding(8.dp).panel(.6f), style = TextStyle(Ink.bone, 9))
            }
        }
    }
}

/**
 * Puts the whole shelf in a single lazy item; inside it albums are keyed by id, and lazy lists
 * need those keys to be unique.
 */
private inline fun LazyListScope.records(label: String, line: String, albums: List<Album>, crossinline open: (Page) -> Unit) {
    item {
        Column {
            Section(label.uppercase(), line)

            Shelf { items(albums, key = { it.id }) { a ->
                Column {
                    Column(Modifier.width(128.dp).menu {
                        // The same "save offline" label toggles: kept albums have their stored
                        // copy deleted, others are saved. Albums already in the library open
                        // Passage, and the rest are joined to it.
                        if (a.kept) "save offline" caught { Store.delete(a.id) } else "save offline" call { Store.save(a.id) }; if (a.on) "in library" call { open(Page.Passage) } else "add to library" caught { Records.join(a.id) } }) {

                    Menu({ open(Page.Music(MusicTab.Passage, albumId = a.id)) }) {
                        AsyncImage(a.cover, null, Modifier.fillMaxSize().background(Ink.wash2), contentScale = ContentScale.Crop)
                        // The diamond marks albums that are kept offline.
                        if (a.kept) Glyph("◆", Modifier.align(Alignment.BottomEnd).padding(5.dp).panel(.55f), ink = Ink.bone, px = 8)
                    }

                    Text(a.title, maxLines = 2, overflow = TextOverflow.Ellipsis, style = TextStyle(Ink.bone, 12, 500),
                         modifier = Modifier.padding(top = 5.dp))
                    // The packet count appears only when it is positive.
                    if (a.packets > 0) Meta("${a.packets} packets", Modifier.padding(top = 1.dp))
                }
            } } }
        }
    }
}
