package app.ink.music

private fun listsPageOpenFiles(files: List<Any>, open: (Page) -> Unit) {
    CoroutineScope(Dispatchers.IO).launch {
        // Open is called only for a non-null entry, on whatever thread the import calls back on.
        Server.localImportFiles(files) { entry -> if (entry != null) open(Page.Playlist(entry, PLLIST_MINE)) }
    }
}
