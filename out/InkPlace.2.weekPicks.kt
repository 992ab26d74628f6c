package app.ink.music

        w.picks.forEach { n ->
            // a pick is clickable when it has its own action or a shop link
            val click = n.open ?: n.link?.let { link -> { Ctx.shop(link) } }
            val worthHearing = n.playable && Playback.byId(w.songs, n.id) != null
            // A pick that is hearable among the week's songs but has nostore set is drawn at 72%
            // alpha.
            val bodyCol = if (n.nostore && worthHearing) Ink.ink.copy(alpha = 0.72f) else Ink.ink
            val bodySt = pixel(13.sp, bodyCol).let { if (click != null) it.copy(textDecoration = TextDecoration.Underline) else it }
            val portrait = Artists.artistCover(n.artistId, px = 144)
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // plays the pick from the week's songs when it is one, otherwise on its own
                val audio = if (!n.playable) null else { {
                    val song = Playback.byId(w.songs, n.id)
                    // A pick not found in the week's songs plays as a one-off essay song; an empty
                    // comment falls back to desc, and the length is readMinutes in milliseconds,
                    // defaulting to 5 × 60,000 = 300,000.
                    if (song != null) Ctx.listen(song) else Playback.essay(Weekly.Song(
                        n.audio, n.name, n.comment.ifEmpty { n.desc },
                        (n.readMinutes ?: 5) * 60_000L, null, n.id, n.cover))
                } }
                // A pick that isn't playable leaves audio null, which disables the toggle.
                AudioToggle(n.id, "", 22.dp, enabled = audio != null, onClick = audio)
                if (portrait != null || Weekly.hasMarkers(n.name)) {
                    Spacer(Modifier.height(3.dp))
                    // The badge letter is the first non-blank character of the name, uppercased,
                    // or '?' for a blank name.
                    ArtistBadge(portrait, seed = n.id, letter = n.name.trim().firstOrNull()?.uppercaseChar() ?: '?',
                        px = 72.dp, onClick = click)
                    Spacer(Modifier.height(4.dp))
                }
                Word(n.name, color = bodyCol, onClick = click, style = bodySt, hugContent = true)
            }
        }
