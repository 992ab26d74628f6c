package app.ink.music

    // The previous value stays on screen until a new request returns, so "finding..." shows only
    // before the first result. Each page count asks again from offset 0 for 40 × pages stations
    // rather than appending.
    val browsed by produceState<List<Shown>?>(null, ask, pages, browsing) {
        if (!browsing) value = null else {
            value = RadioBrowser.search(ask, offset = 0, limit = 40 * pages).map { it.shown() }
            // A full answer suggests more may exist. For example, with pages = 3 the limit is 120:
            // 120 results set more to true, and 95 set it to false.
            more = value!!.size >= 40 * pages
        }
    }
    // Asked again on every Enter, and whenever the typed text changes.
    val found by produceState<Pair<List<Song>, RadioBrowser.Found>?>(null, typed, asked) {
        // For a stream link, RadioBrowser.find gets null so the link is not sent as a name query,
        // while Stations.find still searches the local stations with it.
        value = if (!searching) null else (Stations.find(typed) to RadioBrowser.find(if (stream) null else typed))
    }
