package app.ink.music

// One playlist row, used anywhere in the Listen tab.
@Composable
fun ListRow(p: Server.Playlist, said: String? = null, order: List<String>? = null, onClick: () -> Unit) {
    // The same "here:" prefix test that duplicateAsYours and renameList use to choose their
    // target.
    val here = p.id.startsWith("here:")
    // A list you made that the server currently lists.
    val served = !here && p.mine && Server.playlists.collectAsState().value.any { it.id == p.id }
    // Keyed on p.id, so an open rename box closes when this row starts showing a different
    // playlist.
    var renaming by remember(p.id) { mutableStateOf(false) }
    val picked by ListPicking.picked.collectAsState()
    // A remembered one-element array, so writing the double-tap time does not cause a
    // recomposition the way a state value would.
    val handled = remember { longArrayOf(0L) }
    WithMenu({
        listOfNotNull(
            MI("open") { onClick() },
            // Only a list this phone holds, or one the server lists as yours, takes a new name.
            if (here || served) MI("rename…") { renaming = true } else null,
            MI("+ another playlist") { duplicateAsYours(p); toast(listOf("copied — yours to change", "saved a copy", "another list, your way").random()) },
        )
    }) {
        val player = LocalPlayer.current
        // Rename — the on-device rename for a "here:" list, the server's own rename otherwise.
        if (renaming) NameBox("rename", p.name, "Save") { name ->
            renameList(p.id, name)
            toast(listOf("renamed it", "burned it new", "the mark changed").random())
        }.Show { renaming = false }
        // The first two characters of the name, or the whole name if it is shorter.
        val mark = p.name.take(2)
        SelectStrip(p.id, order, onClick)
        // handled[0] keeps the time of the last double-tap play.
        Row(Modifier.clip(RoundedCornerShape(16.dp)).combinedClickable(onDoubleClick = { handled[0] = System.currentTimeMillis(); player.loadList(p.songs, "here's ${p.name}"); done("play", p.songs, said ?: "$mark — here") }, onClick = onClick, onLongClick = {}).background(if (picked == p.id) INK3 else INK3.copy(0.4f)).padding(10.dp), Arrangement.spacedBy(12.dp), Alignment.CenterVertically) {
            when {
                // A non-empty slug shows a 96-size sticker, which falls back to the mark if the
                // sticker cannot be drawn.
                p.slug.isNotEmpty() -> Sticker(p.slug, Modifier.size(96), color = GREEN, fallback = { Ink(mark, SAGE, size = 48) })
                else -> Ink(mark, SAGE, size = 48)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Ink("${if (here) "📍" else ""}${p.name}", INK, size = 19, bold = true)
                val n = p.count
                // A 1-based position: with order [a, b, c] and id b, pos is 2, giving "· 2 of 3".
                // An id missing from order, or a null order, drops the suffix.
                val pos = order?.let { val pos = it.indexOf(p.id); if (pos < 0) null else pos + 1 }
                // Where this playlist sits in the screen's order.
                val right = "$n song${if (n == 1) "" else "s"}${if (pos != null) " · $pos of ${order?.size}" else ""}"
                Ink(right, INK2, size = 14)
            }
        }
    }
}
