package app.ink.music

// A list tile with a menu of the things you can do to the list.
@Composable
internal fun ListTile(name: String, said: String, onClick: () -> Unit, more: List<List<Pair<String, () -> Unit>>> = emptyList(),
                      rename: ((String) -> Unit)? = null, art: @Composable () -> Unit) {
    // Renaming unfolds in place; the tile becomes a text well.
    var renaming by remember(name) { mutableStateOf(false) }
    // The menu is a list of sections: the first always holds "open", plus "rename" only when a
    // rename callback exists, and the caller's sections follow in order.
    WithMenu({
        buildList {
            add(buildList {
                add("open" to onClick)
                if (rename != null) add("rename" to { renaming = true })
            })
            addAll(more)
        }
    }) {
        // Checking rename again lets it be called without a null check inside.
        if (renaming && rename != null) {
            Column(Modifier.fillMaxWidth().heightIn(min = 64.dp).padding(horizontal = 4.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                // Committing clears the flag after rename runs, and a changed name also resets it
                // through remember(name).
                NameWell(name, { rename(it); renaming = false }, Modifier.padding(horizontal = 4.dp))
                Word("cancel", pixel(12.sp, Ink.dim), below = 10.dp) { renaming = false }
            }
        } else WordFolder(said, art, onClick)
    }
}
