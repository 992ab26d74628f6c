/*
 * Produces title-and-albums pairs from one home fetch; items for which tubeAlbum returns null are
 * left out of a shelf's album list.
 */
package app.ink.music

/** Home's shelves (home(12)): each keeps its title and the albums among its items. Shelves with
 *  no title or fewer than three albums are dropped; any failure returns an empty list. */
class ExploreShelfLoader(private val tube: InnerTube) {
    fun load() = runCatching {
        tube.home(12).map { shelf ->
            shelf.title to shelf.items.mapNotNull { tubeAlbum(it) }
        }.filter { it.first.isNotEmpty() && it.second.size >= 3 }
    }.getOrDefault(emptyList())
}
