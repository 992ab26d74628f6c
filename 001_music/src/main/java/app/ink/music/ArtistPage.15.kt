/*
 * Builds the rows of an artist page in a lazy list. artistPageCascading always emits the spread
 * and name rows, stops there while waiting, and otherwise adds each later row or shelf only when
 * its data is present. Shelves go through artistPageShelf with a lambda that fills the scope it is
 * given. Every row and shelf entry gets a key.
 */
package app.ink.music

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
private fun setlistsItem(
    records: List<Album>,
    i: ArtistInfo?,
    shown: String,
    wide: Boolean,
    item: LazyItemScope,
) {
    // Keyed on records and i, so the combined title list is rebuilt only when either changes; a
    // null i adds no album titles.
    val titles = remember(records, i) {
        records.map { it.title } + (i?.albums ?: emptyList()).map { it.title }
    }
    TheyrePlaying(shown, titles, wide)
}

@Composable
private fun ruleItem(
    rule: @Composable () -> Unit,
    item: LazyItemScope,
) {
    rule()
}

private fun recordsShelf(
    records: List<Album>,
    tubeAlbums: List<TubeAlbum>,
    open: (String) -> Unit,
    scope: LazyListScope,
) {
    // newest first, local albums before online ones of the same year, then by title
    val all = (records.map { it to it.year } + tubeAlbums.map { it to it.year })
        .sortedWith(
            compareByDescending<Pair<Any, Int?>> { it.second }
                .thenByDescending { it.first is Album }
                .thenBy { (it.first as? Album)?.title ?: (it.first as TubeAlbum).title }
        ).map { it.first }
    // The cast holds because all is built only from Album and TubeAlbum entries. Ids and urls
    // share one key space, so they must not collide.
    scope.items(all, key = { when (it) { is Album -> it.id; else -> (it as TubeAlbum).url } }) {
        recordItem(it, open)
    }
}

private fun singlesShelf(singles: List<TubeAlbum>, open: (String) -> Unit, scope: LazyListScope) {
    scope.items(singles, key = { it.url }) { singleItem(it, open) }
}

@Composable
private fun videosItem(name: String, i: ArtistInfo, open: (String) -> Unit, item: LazyItemScope) {
    ArtistVideos(name, i.id, open)
}

private fun featuredShelf(lists: List<TubeAlbum>, open: (String) -> Unit, scope: LazyListScope) {
    scope.items(lists, key = { it.url }) { featuredItem(it, open) }
}

private fun likeShelf(like: List<TubeArtist>, open: (String) -> Unit, scope: LazyListScope) {
    // An empty id falls back to the name, so an artist with id "" and name "X" gets the key "X".
    scope.items(like, key = { it.id.ifEmpty { it.name } }) { likeItem(it, open) }
}

/** The page's rows: the spread and the name, then, once loaded, the listener's tracks, top tracks, setlists and the shelves. */
private fun LazyListScope.artistPageCascading(
    inner: Dp,
    waiting: Boolean,
    alsoLike: State<List<TubeArtist>>,
    records: List<Album>,
    tubeAlbums: List<TubeAlbum>,
    i: ArtistInfo?,
    wide: Boolean,
    theirs: List<TubeAlbum>,
    top: List<TubeAlbum>,
    chart: @Composable (Modifier, Boolean) -> Unit,
    picture: @Composable (Modifier) -> Unit,
    shown: String,
    about: @Composable (Modifier, Boolean) -> Unit,
    counts: @Composable () -> Unit,
    actions: @Composable () -> Unit,
    name: String,
    rule: @Composable () -> Unit,
    open: (String) -> Unit,
) {
    // Forty percent of the inner width, capped at 440dp: an inner width of 800dp gives 320dp, and
    // 1200dp gives 440dp.
    val side = minOf(inner * 0.4f, 440.dp)

    item(key = "spread") { spreadItem(wide, picture, side, waiting, about, inner, this) }

    item(key = "name") { nameItem(wide, side, shown, inner, counts, actions, this) }

    // While waiting, only the two header rows exist, and every row that depends on loaded data is
    // skipped.
    if (waiting) return

    if (theirs.isNotEmpty()) item(key = "yours") { yoursItem(rule, theirs, wide, open, this) }
    if (top.isNotEmpty()) item(key = "top") { topItem(rule, wide, chart, top, this) }

    item(key = "setlists") { setlistsItem(records, i, shown, wide, this) }

    item(key = "rule") { ruleItem(rule, this) }

    // Local and online albums share one shelf, so that shelf appears when either list has entries.
    if (records.isNotEmpty() || tubeAlbums.isNotEmpty()) artistPageShelf(this, "records", "records") { recordsShelf(records, tubeAlbums, open, it) }

    val singles = i?.singles
    if (!singles.isNullOrEmpty()) {
        // Newest year first, with ties broken by title in descending order, so "Z" comes before
        // "A", unlike the ascending title order in the records shelf.
        val sortedSingles = singles.sortedWith(compareByDescending<TubeAlbum> { it.year }.thenByDescending { it.title })
        artistPageShelf(this, "singles", "singles and eps") { singlesShelf(sortedSingles, open, it) }
    }

    // Requires loaded info whose id has the "UC" prefix; otherwise no videos row is added.
    if (i != null && i.id.startsWith("UC")) item(key = "videos") { videosItem(name, i, open, this) }

    val featured = i?.featured
    if (!featured.isNullOrEmpty()) artistPageShelf(this, "featured", "on playlists") { featuredShelf(featured, open, it) }

    val like = alsoLike.value
    if (like.isNotEmpty()) artistPageShelf(this, "like", "fans also like") { likeShelf(like, open, it) }

}
