package app.ink.music

    // --- Their top tracks, as a chart.
    val chart = @Composable { start: Int, rows: List<Song> ->
        rows.forEachIndexed { n, s ->
            val i = start + n
            // `i` counts from `start`, so it is shown one-based, and it also indexes into `top`
            // for playing and banning; that only lines up when the rows passed in are slices of
            // `top` at that offset.
            SongRow(i + 1, s, i, top, onPlay = { Library.play(top, i) },
                banned = i in Library.banned, onBan = { Library.toggleBan(top, i) },
                flow = false,
                onAlbum = { open(Page.AlbumFrom(s)) })
        }
    }
