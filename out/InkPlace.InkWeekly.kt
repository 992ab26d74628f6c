package app.ink.music

@Composable
fun InkWeekly() {
    val weeks by Weekly.weeks.collectAsState()
    LaunchedEffect(Unit) { Weekly.load() }
    val chosen = remember { mutableStateOf<Int?>(null) }
    // Falls back to the first issue when nothing is chosen or the chosen week is not in the list.
    val w = weeks.firstOrNull { it.week == chosen.value } ?: weeks.firstOrNull()
    // With no issues yet, a placeholder section is drawn and composition stops here; a later
    // emission from the flow recomposes.
    if (w == null) { Section("INK WEEKLY", "reading this week's"); return }
    // the issue with blocked songs left out
    val shown = unblocked(w.songs) { it.artist to it.title }
    // Keyed on both values, so the copy is rebuilt only when the issue or its filtered songs
    // change.
    val w9 = remember(w, shown) { w.copy(songs = shown) }
    // The badge appears when the shown issue is the first one in the list.
    val latest = w.week == weeks.firstOrNull()?.week
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // For example, 700dp gives 4 columns, and exactly 560dp also gives 4, because the
        // comparisons are strict.
        val cols = if (maxWidth < 560.dp) 3 else if (maxWidth < 900.dp) 4 else 5
        Column(Modifier.fillMaxWidth()) {
            Row(Modifier.padding(bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.background(INK, RoundedCornerShape(4.dp))
                    .padding(horizontal = 7.dp, vertical = 2.dp)) { InkMono("INK WEEKLY", INK_ON_ACCENT, 11, true) }
                if (latest) { Spacer(Modifier.width(6.dp)); InkMono("LATEST", AMBER, 11, true) }
            }
            InkMono("${w.range} * ${w.fields}", FAINT, 11)
            Section("what we were blasting", "week ${w.week} * ${w.blurb}".uppercase())
            CoverGrid(w9, cols, onTile = { Player.addSong(it) })
        }
    }
}
