package app.ink.music

    // Fetched off the main thread, once per uri.
    val songs by produceState<List<SpotifyLibrary.Said>?>(null, item.uri) {
        // produceState is keyed on item.uri, so the load runs again only when the uri changes.
        // songs stays null until it finishes.
        value = withContext(Dispatchers.IO) {
            when (item.kind) {
                SpotifyHome.Kind.SAVES -> SpotifyLibrary.songs()
                // Albums pass said only when it is not blank, otherwise null.
                SpotifyHome.Kind.ALBUM -> SpotifyLibrary.songs(item.said.takeIf(String::isNotBlank), null)
                else -> SpotifyResolve.tracks(item.uri)
            }
        }
    }
