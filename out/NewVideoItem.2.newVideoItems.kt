package app.ink.music

/** One entry per new clip: a tap opens it, the menu wraps its content. */
fun LazyListScope.newVideoItems(items: List<MusicVideos.Clip>, open: (MusicVideos.Clip) -> Unit,
                                clips: List<MusicVideos.Clip>, each: Dp) {
    items(items) { c ->
        val tap = remember(open, c, clips) { { openAction(open, c, clips) } }
        // The tap is remembered on open, c and clips, so WithMenu gets the same lambda across
        // recompositions until one of those changes.
        WithMenu(tap) { menuContent(each, open, c, clips) }
    }
}
