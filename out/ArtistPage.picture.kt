package app.ink.music

    // --- The photo.
    val picture = @Composable { size: Dp ->
        Cover(name = shown, artist = shown, subject = current?.id ?: name,
            size = size, corners = if (size > 200.dp) 22.dp else 14.dp,
            url = current?.let { coverArt(it, compact = false) },
            tap = current?.let { { ImageViewer.art(shown, it, hires(it)) } })
    }
