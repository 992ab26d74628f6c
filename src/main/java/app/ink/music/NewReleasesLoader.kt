/*
 * Fetches up to 80 new-release items from TubeAccount's client or a new InnerTube, keeping those
 * NewOut accepts that convert to TubeAlbum; any thrown error counts as an empty feed.
 * Fresh.ai.without then filters the result by artist.
 */
package app.ink.music

import kotlinx.coroutines.CoroutineScope

/** New album releases — the live InnerTube feed, the explore-cached grid as fallback. */
internal val loadAlsoOut: suspend CoroutineScope.() -> List<TubeAlbum> = {
    val fresh = runCatching {
        (TubeAccount.tube() ?: InnerTube()).items("FEmusic_new_releases_albums", 80)
            // Judged by title and the part of the subtitle before the first bullet.
            .filter { NewOut.kept(it.title, it.subtitle.substringBefore(" • ")) }
            .mapNotNull { tubeAlbum(it) }
    }.getOrDefault(emptyList())
    // When the feed is blank, fall back to explore's cached new-albums grid,
    // which gets the same NewOut check here.
    val xs = fresh.ifEmpty {
        // An empty kind is checked as album.
        ExploreKept.fresh.orEmpty()
            .filter { NewOut.kept(it.title, it.kind.ifEmpty { "album" }) }
    }
    // Final pass through Fresh.ai, matched by artist.
    Fresh.ai.without(xs, { it.artist }, InnerTube()::onWikipedia)
}
