package app.ink.music

    // Their top tracks first, then the rest of theirs, each once.
    val playable = remember(top, theirs) { (top + theirs).distinctBy { it.id } }

    // Play or shuffle.
    val actions = @Composable {
        // Channels are stripped from the playable list, and the play source key uses the service
        // id when known, otherwise the requested id.
        PlayBar(
            Modifier.fillMaxWidth().semantics(mergeDescendants = true) {},
            remember(playable) { playable.withoutChannels() },
            "artist:${current?.id ?: id}",
        )
    }

            BoxWithConstraints(Modifier.fillMaxSize()) {
                // With `side` on, a fixed 300dp column holds the photo, actions, about and counts,
                // and a weighted column holds the catalogue and related artists; otherwise
                // everything is in one scrolling column.
                val compact = maxWidth < 900.dp
                val side = !compact
                // True when there is anything of theirs to list, which `aboutHeader` uses to
                // choose its wording.
                val counted = records.isNotEmpty() || tubeAlbums.isNotEmpty() ||
                    theirs.isNotEmpty() || top.isNotEmpty()

                if (side) Row(Modifier.fillMaxSize().padding(start = 56.dp, end = 20.dp, top = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
                    // Only the right-hand column takes `pageState`; both use its bottom padding.
                    LazyColumn(Modifier.width(300.dp).fillMaxHeight(), contentPadding = PaddingValues(bottom = 32.dp), verticalArrangement = Arrangement.spacedBy(22.dp)) {
                        item {
                            Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
                                picture(280.dp)
                                actions()
                            }
                        }
                        item { about(15.sp, 8) }
                        item { counts() }
                    }
                    LazyColumn(Modifier.weight(1f).fillMaxHeight(), state = pageState,
                        contentPadding = PaddingValues(end = 8.dp, bottom = 32.dp), verticalArrangement = Arrangement.spacedBy(22.dp)) {
                        repertoire(shown, records, top, open) { start, rows -> chart(start, rows) }
                        related(alsoLike, open)
                    }
                } else LazyColumn(Modifier.fillMaxSize(), state = pageState, contentPadding = PaddingValues(start = if (compact) 24.dp else 56.dp, end = 20.dp, top = 12.dp, bottom = 32.dp)) {
                    item { picture(if (compact) 180.dp else 220.dp) }
                    item { aboutHeader(shown, records.size, tubeAlbums.size, current, counted, waiting) }
                    item { actions() }
                    item { about(if (compact) 14.sp else 15.sp, 8) }
                    item { Spacer(Modifier.height(16.dp)) }
                    item { counts() }
                    item { Spacer(Modifier.height(28.dp)); rule() }
                    repertoire(shown, records, top, open) { start, rows -> chart(start, rows) }
                    related(alsoLike, open)
                }
            }

/** The songs without the radio stations among them. */
private fun List<Song>.withoutChannels() = filterNot { it.station }

// The name at the head of the one-column page, over what of theirs there is.
@Composable
private fun aboutHeader(shown: String, records: Int, tube: Int, i: ArtistInfo?, counted: Boolean, waiting: Boolean) {
    Column(Modifier.padding(top = 18.dp, bottom = 14.dp)) {
        BasicText(shown.uppercase(), style = headline(44.sp), maxLines = 2,
            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
        BasicText(
            when {
                waiting -> ""
                counted -> listOfNotNull(
                    records.takeIf { it > 0 }?.let { plural(it, "album") + " here" },
                    tube.takeIf { it > 0 }?.let { "$it on youtube music" },
                    i?.audience?.ifEmpty { null }?.lowercase(),
                ).joinToString("   ")
                else -> "nothing of theirs here yet"
            },
            Modifier.padding(top = 6.dp), pixel(12.sp, Ink.mid),
        )
    }
}

// What they're known for as a numbered chart, then their records here; a tap opens a record.
private fun LazyListScope.repertoire(shown: String, records: List<Album>, top: List<Song>, open: (Page) -> Unit,
                                     chart: @Composable (Int, List<Song>) -> Unit) {
    if (top.isNotEmpty()) item(key = "top") {
        Column(Modifier.padding(top = 22.dp)) { Label("top songs"); chart(0, top) }
    }
    if (records.isNotEmpty()) item(key = "records") {
        ArtistShelfItem("${shown.lowercase()}, here") {
            val tile = ArtistPageMixedItem(records) { open(Page.Record((it as Album).id)) }
            items(records.size, key = { records[it].id }) { tile(this, it) }
        }
    }
}

// Who their listeners also play, as a shelf of faces; a tap opens that artist.
private fun LazyListScope.related(like: List<TubeArtist>, open: (Page) -> Unit) {
    if (like.isNotEmpty()) item(key = "like") {
        ArtistShelfItem("fans also like") {
            val tile = ArtistPageItems13Content(like) { open(Page.Artist(it.name, it.id)) }
            items(like.size, key = { like[it].id.ifEmpty { like[it].name } }) { tile(this, it) }
        }
    }
}

