/*
 * Builds the episode list of a podcast show page inside a LazyColumn and cycles the playback
 * speed. The page passes its shared states down to the episode rows: the load result, its failure
 * flag, the paging count and the playback places. Each tap on the last row raises the count by 60.
 */
package app.ink.music

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

/** Move to the next playback speed in [speeds], wrapping around, and make it take effect. */
private fun advanceSpeed(speeds: List<Float>, speed: MutableState<Float>) {
    // A match within 0.01 absorbs float rounding. If nothing matches, i is -1 and the next index
    // is 0, so the speed resets to the first entry.
    val i = speeds.indexOfFirst { abs(it - speed.value) < 0.01f }
    // With speeds [1, 1.5, 2] at 2, i is 2 and (2+1)%3 wraps to 1.
    speed.value = speeds[(i + 1) % speeds.size]
    Player.speed(speed.value)
}

/// Last row of the episode list: shows the next 60 episodes.
@Composable
private fun LazyItemScope.olderEpisodesButton(shown: MutableState<Int>) =
    Word("older episodes", pixel(14.sp, Ink.mid), Modifier, 8.dp) { shown.value += 60 }

/// The list shown inside the show page's LazyColumn.
private fun LazyListScope.showPageList(
    failed: MutableState<Boolean>,
    episodes: MutableState<List<Song>?>,
    shown: MutableState<Int>,
    open: (Page) -> Unit,
    places: State<Map<String, Long>>,
    now: State<Long>,
) {
    cascading { episodeItems(failed, episodes, shown, open, places, now) }
}

/// The show's episodes, paged: only the first `shown` are listed, followed by
/// a button that shows more when there are any left.
private fun LazyListScope.episodeItems(
    failed: MutableState<Boolean>,
    episodes: MutableState<List<Song>?>,
    shown: MutableState<Int>,
    open: (Page) -> Unit,
    places: State<Map<String, Long>>,
    now: State<Long>,
) {
    if (failed.value) item { failedMessage() }
    // The loading row needs a null list and no failure, so it never shows together with the
    // failure row.
    if (episodes.value == null && !failed.value) item { loadingMessage() }

    // A null list while loading counts as empty, so no rows appear.
    val list = episodes.value.orEmpty()
    val visible = list.take(shown.value)
    // The songKey keys keep each row's identity when more episodes are shown.
    items(visible.size, key = { songKey(visible[it]) }) { i ->
        episodeRow(visible[i], open, places, now)
    }
    // With 130 episodes, counts of 60 and 120 show the button. At 180, take clamps to 130 and the
    // button goes.
    if (list.size > shown.value) {
        item(key = "more") { olderEpisodesButton(shown) }
    }
}
