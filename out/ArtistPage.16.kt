/*
 * Shows an artist page as a lazily scrolling column fed by artistInfo, keyed by the id or, when
 * the id is empty, by the name. Until the loaded info carries that same key, the page shows the
 * passed name and empty lists. Separately, Reading keeps a close callback in the shared
 * Reading.close slot for as long as a reader stays open.
 */
package app.ink.music

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ArtistPage(
    name: String,
    id: String,
    open: (Page) -> Unit,
    onClose: () -> Unit,
) {
    val list = rememberLazyListState()
    val i by artistInfo(id.ifEmpty { name })
    // True while nothing is loaded or the loaded info belongs to another key, such as the previous
    // artist's after id changes; the lists below then stay empty instead of showing stale songs.
    val waiting = i?.id != (id.ifEmpty { name })
    val shown = if (waiting) name else i?.name ?: name
    val theirs = if (waiting) emptyList() else i?.songs.orEmpty()
    val top = if (waiting) emptyList() else i?.top.orEmpty()
    val records = if (waiting) emptyList() else i?.records.orEmpty()
    val tubeAlbums = if (waiting) emptyList() else i?.tubeAlbums.orEmpty()
    val alsoLike by alsoLikeOf(name)
    val picture: @Composable (ArtistInfo?) -> Unit = { ArtistPicture(it) }
    val about: @Composable (ArtistInfo?, Boolean) -> Unit = { info, wide -> ArtistAbout(info, wide) }
    val counts: @Composable () -> Unit = { ArtistCounts(theirs) }
    val actions: @Composable () -> Unit = { ArtistActions(shown) }
    val rule: @Composable () -> Unit = { Rule() }
    val chart: @Composable (Song, Int) -> Unit = { song, n -> ChartRow(song, n) }
    BoxWithConstraints {
        // the list spans the full width; the gutters are content padding, so the
        // scrollbar sits at the window's edge
        val inner = maxWidth - SIDE * 2
        // room for the wide layout
        val wide = inner >= 700.dp

        LazyColumn(
            modifier = Modifier.fillMaxSize().feather(list),
            state = list,
            contentPadding = PaddingValues(
                start = SIDE, end = SIDE, bottom = 40.dp),
        ) {
            cascading {
                // Wide layouts put the song info row first, while narrow ones put the play-order
                // row with its picture and about text first.
                if (wide) {
                    item { songInfoRow(i) }
                    item { playOrderRow(i, wide, picture, about) }
                } else {
                    item { playOrderRow(i, wide, picture, about) }
                    item { songInfoRow(i) }
                }
                item { filterBar(counts, actions, rule) }
                item { songHeader(open, chart) }
            }
        }
    }
}

@Composable
fun Reading(open: Boolean, onClose: () -> Unit) {
    // only an open reader hands its close callback to Reading
    DisposableEffect(open, onClose) {
        if (open) Reading.close = onClose
        // Clears the slot only when it still holds this exact callback by reference, so disposing
        // an old reader never erases a newer reader's callback.
        onDispose { if (Reading.close === onClose) Reading.close = null }
    }
}
