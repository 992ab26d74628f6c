package app.ink.music

@Composable fun NewVideos(open: (Page) -> Unit) {
    val raw = MusicVideos.clips
    // Key used to filter out blocked clips.
    val keyOf = remember { { c: MusicVideos.Clip -> c.artist to c.title } }
    val clips = shown(raw, keyOf)
    // The effect is keyed on Unit, so it runs once per entry into composition; it sits before the
    // empty check so start is called even while no clips exist.
    run { LaunchedEffect(Unit) { MusicVideos.start() } }
    // With no clips, not even the section header is drawn.
    if (clips.isEmpty()) return
    Column(verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        Section("NEW VIDEOS", "from the artists you play")
        // The content lambda is remembered on clips and open, so it is rebuilt only when either
        // changes.
        Shelf(
            count = clips.size, itemWidth = 300.dp,
            aspect = 16f / 9f,
            content = remember(clips, open) {
                { scope: LazyListScope, each: Dp ->
                    scope.items(
                        count = clips.size, key = { i -> clips[i].id },
                    ) { i ->
                        val clip = clips[i]
                        Box(Modifier.width(each)) {
                            // Indication is null, so taps show no visual feedback; each tile
                            // remembers its own interaction source.
                            Box(Modifier.clickable(
                                interactionSource = remember {
                                    MutableInteractionSource()
                                }, indication = null, onClick = {
                                    if (!MusicVideos.door(context = ctx(),
                                            c = clip)) {
                                        // For artist "A" and title "B" this gives "A: B", used as
                                        // both the page title and the Entity name.
                                        val name = clip.artist + ": " + clip.title
                                        open(Page.Result(name, clip.artist,
                                            Delivery(
                                                Entity(name, clip.artist)) { dest ->
                                                yt.MusicVideo.live.watch(
                                                    c = clip, side = dest)
                                            }))
                                    }
                                })) { VideoFrame(clip, Modifier) }
                        }
                    }
                }
            },
        )
    }
}
