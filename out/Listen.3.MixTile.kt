package app.ink.music

/**
 * One tube entry as a mix/album tile. The cover is a lead artist's portrait once one loads;
 * until then the square shows [mark] over the palette rotation, or a typographic face.
 * The tile sits inside a menu offering open / play / shuffle.
 */
@Composable
internal fun MixTile(a: TubeAlbum, onClick: () -> Unit) {
    // Keyed on a, so a different album restarts the search. If no lead yields a photo, value stays
    // null and the fallback cover remains.
    val pic = produceState<Song?>(null, a) {
        // Ask for the lead artists by name and each one's portrait, using whichever has art
        // first. Capped at five leads with a timeout each, so it always settles.
        for (who in TubeMixes.leads(a.artist).take(5)) {
            // A thrown lookup or a timeout both become null, and either one skips to the next lead
            // rather than ending the search.
            val info = runCatching { withTimeoutOrNull(10_000) { artistInfo(who) } }.getOrNull() ?: continue
            // Setting value and then returning means the first lead with a photo wins, and later
            // leads are never queried.
            info.photo?.let { value = faceSong(who, it, true); return@produceState }
        }
    }
    // Computed once per album; a null mark sends the cover to the FaceCover branch below.
    val mark = remember(a) { TubeMixes.mark(a.title, a.art) }
    // The menu — open / play / shuffle — around the tile.
    WithMenu(remember(a, onClick) { {
        listOf(listOf(
            "open" to onClick,
            "play" to { playTube(a) },
            "shuffle" to { playTube(a, shuffle = true) },
        ))
    } }) {
        Box(
            Modifier
                .size(148.dp, 178.dp)
                .clickable(onClick = onClick),
        ) {
            Column {
                Box(Modifier.size(148.dp)) {
                    val cover = pic.value
                    // Cover priority is the portrait first, then the mark, then the face.
                    if (cover != null) Cover(cover, Modifier.fillMaxSize())
                    else if (mark != null) {
                        // The mark over the palette rotation.
                        Box(
                            Modifier.fillMaxSize().background(Palette.rotated(TubeMixes.channelOf(a.artist))),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(mark, color = Palette.paper, fontFamily = Palette.serif, fontSize = 72.sp)
                        }
                    } else FaceCover(a.title, 72)
                }
                Spacer(Modifier.height(9.dp))
                Text(a.title, color = Palette.paper, lineHeight = 21.sp, fontFamily = Palette.serif, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(3.dp))
                Text(stripChip(a.artist).uppercase(), color = Palette.gray, fontSize = 9.sp, letterSpacing = 1.2.sp, fontFamily = Palette.mono, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
