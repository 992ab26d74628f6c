/*
 * Builds the home screen's scrolling list: a few fixed header shelves come first, then one shelf
 * per key in order, so the key list alone sets the sequence of the rest. Almost every shelf is
 * added only when its data is non-empty, which means a key with no data takes no space. The
 * "because" key is the exception, adding one item per entry, so an empty list simply adds none.
 * The knowMeShut flag is written by the trust shelf's dismiss callback and read on the next
 * composition to drop that shelf.
 */
package app.ink.music

    // feather and the contentPadding use the same list state and the SIDE inset as the rest of the
    // page layout.
    LazyColumn(
        Modifier.fillMaxSize().feather(list),
        state = list,
        contentPadding = PaddingValues(SIDE, 6.dp, SIDE, 40.dp),
        verticalArrangement = Arrangement.spacedBy(GAP),
    ) {
        // Header items come before the ordered shelves and do not depend on Fresh.order.
        if (continued != null) item { ContinueShelf(continued, hide = shut) }
        // A null update offer adds no item; a non-null one becomes the update shelf.
        update?.let { offer -> item { UpdateShelf(offer) } }
        // Shown only while nothing has a first-heard time and the user has not dismissed it.
        if (firstHeard == 0L && !knowMeShut) item { TrustShelf(heard) { knowMeShut = true } }
        // sinceAt is passed as the last time, beside the brought items.
        if (brought.isNotEmpty()) item { BringItWrap(brought, last = sinceAt) }
        // Keys from Fresh.order that match no branch are skipped by the else branch.
        order.forEach { key ->
            when (key) {
                "dialedIn" -> if (sinceLines.isNotEmpty()) item { SinceShelf(sinceLines) }
                "fromYours" -> if (fromYours.isNotEmpty()) item {
                    // This shelf and the "for you" shelf both launch work in mixScope.
                    BringItSection("from your subscriptions", fromYours, mixScope, open)
                }
                "monday" -> if (finds.isNotEmpty()) item { WeeklyShelf(finds.first(), open) }
                "forYou" -> if (pickedForYou.isNotEmpty()) item {
                    // Each placed pick is unwrapped to its item, so placement data does not reach
                    // this section; taste goes along separately.
                    BringItSection("for you", pickedForYou.map { it.item }, mixScope, open, taste = taste)
                }
                "yours" -> if (first.isNotEmpty()) item {
                    // Gated only on first, but the hour songs, hour records and now are passed
                    // along too.
                    YoursShelf(first, hourSongs, hourRecords, now, open)
                }
                "onRepeat" -> if (onRepeat.isNotEmpty()) item {
                    Shelf("on repeat", "what you've played", onRepeat, open)
                }
                "videos" -> if (uploads.isNotEmpty()) item { Section(uploads, open) }
                "kept" -> if (keptRecords.isNotEmpty()) item {
                    // The subtitle is the count, so 42 kept records show "42".
                    Shelf("all on this device", keptRecords.size.toString(), keptRecords, open)
                }
                "madeForYou" -> if (made.isNotEmpty()) item { Shelf("made for you", "by your taste", made, open) }
                "mixes" -> if (mixes.isNotEmpty()) item { MixesShelf(mixes, mixScope, open) }
                "tubeMixes" -> if (!tubeMixes.isNullOrEmpty()) item { TubeMixesShelf(tubeMixes!!, open) }
                "spotify" -> if (spotifyPass != null && spotifyHome.isNotEmpty()) item {
                    // Every Spotify section shares this one lazy item, so they compose together;
                    // spotifyPass must be non-null as well.
                    spotifyHome.forEach { SpotifySection(it, open) }
                }
                "episodes" -> if (episodes.isNotEmpty()) item {
                    Shelf("fresh podcast episodes", "not heard yet", episodes, open)
                }
                "nts" -> if (mixtapes.isNotEmpty()) item { MixtapesShelf(mixtapes, open) }
                "because" -> because.forEach { b -> item { BecauseShelf(b, open) } }
                "newToYou" -> if (newTo.isNotEmpty()) item { Section(newTo, open) }
                "fresh" -> if (tubeFresh.isNotEmpty()) item { Section(tubeFresh, open) }
                "jumpBack" -> if (lately.isNotEmpty()) item { Shelf("jump back in", null, lately, open) }
                "forgotten" -> if (forgotten.isNotEmpty()) item {
                    Shelf("forgotten favorites", null, forgotten, open)
                }
                "tubeLists" -> if (tubeLists.isNotEmpty()) item { Section(tubeLists, open) }
                "tubeArtists" -> if (!tubeArtists.isNullOrEmpty()) item {
                    // tubeArtists and tubeMixes are nullable, so null and empty both skip the
                    // shelf.
                    ArtistShelf("your artists", "on YouTube", tubeArtists!!, open)
                }
                "tubeRecords" -> if (tubeRecords.isNotEmpty()) item { Section(tubeRecords, open) }
                "newest" -> if (newest.isNotEmpty()) item { Section(newest, open) }
                "lists" -> if (lists.isNotEmpty()) item { Shelf("playlists", "from your server", lists, open) }
                else -> {}
            }
        }
    }
