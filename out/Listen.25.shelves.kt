package app.ink.music

/**
 * The lambda is labeled so that return@episode leaves only this builder and adds no item when
 * there are no episodes.
 */
private fun episodeShelf(episodes: State<List<Song>>): LazyListScope.() -> Unit =
    episode@{
        val all = episodeSongs(episodes)
        if (all.isEmpty()) return@episode
        item {
            Column {
                Section("NEW EPISODES", "from the shows you follow") { Text("EP") }
                // Cards are keyed by id, or by title plus artist name when the id is blank (id "",
                // title "Ep 1", artist "Show" gives "Ep 1Show"). Keys must stay distinct within
                // the shelf.
                Shelf {
                    // The shelf shows at most the 16 newest episodes.
                    items(
                        episodeSongs(episodes).take(16),
                        key = { if (it.id.isBlank()) it.title + it.artistName else it.id },
                    ) { song ->
                        val ps = LocalPlayerService.current.playerState.collectAsState().value
                        // A click replaces playback with a one-song list starting at index 0.
                        Poster(
                            song = song, onClick = { ps.playItems(listOf(song), 0) },
                            square = true, badge = "EP",
                            // ✓ marks an episode already listened to
                            overlay = { if (song.id in Mixtapes.VISITED) VisitedCheck() },
                        )
                    }
                }
            }
        }
    }

/**
 * With no empty check, the header shows even when there are no mixes. Each mix is drawn as a Song
 * whose id and title are its name, and a click runs Mixes.playMix in mixScope.
 */
private fun mixShelf(mixes: List<Mixes.Mix>, mixScope: CoroutineScope): LazyListScope.() -> Unit =
    {
        item {
            Column {
                Section("YOUR ARTISTS' MIXES", "who you play most, and more like them")
                Shelf {
                    // Mix names serve as keys, so two mixes with the same name would collide.
                    itemsIndexed(mixes, key = { _, m -> m.name }) { _, mix ->
                        Poster(
                            song = Song(
                                id = mix.name,
                                title = mix.name,
                                artistName = mix.subtitle,
                                thumbnailUrl = mix.cover,
                            ),
                            onClick = { mixScope.launch { Mixes.playMix(mix.name) } },
                            square = false,
                            badge = mix.track,
                            overlay = {
                                // A pin on a soft pill, legible on any cover.
                                Box(
                                    Modifier
                                        .clip(MaterialTheme.shapes.small)
                                        .background(primary.copy(alpha = 0.55f))
                                        .padding(2.dp),
                                ) { MiniTogglePin(Mixes.isPinned(mix.name)) { Mixes.togglePin(mix) } }
                            },
                        )
                    }
                }
            }
        }
    }

private fun mixtapeShelf(mixtapes: State<List<Pair<Song, String>>>): LazyListScope.() -> Unit =
    {
        val entries = mixtapeEntries(mixtapes)
        if (entries.isNotEmpty()) item {
            Column {
                Section("YOUR MIXTAPES", "saved back at the start of your YouTube history")
                Shelf {
                    // Each entry pairs a song with its stamp, which becomes the badge. Keys are
                    // song ids, so one song saved twice would repeat a key.
                    itemsIndexed(mixtapeEntries(mixtapes), key = { _, m -> m.first.id }) { _, (song, stamp) ->
                        // Songs not yet visited get the unheard overlay.
                        if (song.id !in Mixtapes.VISITED) Poster(song, overlay = { Unheard() }, badge = stamp)
                        else Poster(song, badge = stamp)
                    }
                }
            }
        }
    }
