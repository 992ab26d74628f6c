/*
 * Draws one song cell in a grid and routes taps, right-clicks and picking clicks on it. Selection comes
 * from the shared Picking.picked flow: while anything is picked, clicks toggle the song instead of
 * calling mushroom. A one-element array is shared between the pick handler and the click handler
 * so that the click after a ctrl/cmd or shift click can be swallowed. Right-clicking stores a pointer offset, and
 * the menu shows while that offset is non-null.
 */
package app.ink.music

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One cell of the song grid: a square cover with the title under it and the
// artist below; in selection mode a checkbox is drawn over the cover.
class SongGridItem(
    private val items: List<Song>,
    private val songs: List<Song>,
    private val nowDelegate: State<Player.Now?>,
) {
    /**
     * The song shown is taken from items by index, which must be in range, while mushroom and the
     * pick handler get the separate songs list.
     */
    @Composable fun LazyGridItemScope.invoke(index: Int) {
        val s = items[index]
        var menuAt by remember { mutableStateOf<Offset?>(null) }
        // Matching goes by id, so a different Song object with the same id still counts as
        // selected.
        val picked = Picking.picked.collectAsState()
        val active = picked.value.isNotEmpty()
        val sel = active && picked.value.any { it.id == s.id }
        // Latest song + list, read by the Unit-keyed pick handler.
        val cur = rememberUpdatedState(s)
        val list = rememberUpdatedState(songs)
        // This array is passed to SongGridSelectHandler as handled and is kept across recompositions.
        // onClick treats any non-zero value as a click to swallow: it resets the value to zero and
        // neither toggles nor calls mushroom.
        val swiped = remember { longArrayOf(0) }

        // No indication, so nothing is drawn over the cover; right-click opens the song menu.
        Column(
            Modifier
                .combinedClickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onDoubleClick = felt { if (active) Picking.toggle(s)
                                           else mushroom(s, songs, index) },
                    onClick = felt { if (swiped[0] != 0L) swiped[0] = 0L
                                     else if (active) Picking.toggle(s)
                                     else mushroom(s, songs, index) },
                )
                .rightClick    { menuAt = it }
                // Keyed on Unit so the handler isn't restarted on recomposition;
                // it reads the latest song and list through the states above.
                .pointerInput(Unit, remember(cur, list, swiped) {
                    // Every key here is itself remembered and stable, so the SongGridSelectHandler is
                    // built once per cell rather than on each recomposition.
                    SongGridSelectHandler(cur, list, swiped)
                }),
            verticalArrangement = Arrangement.Top,
        ) {
            // The menu stays up while menuAt holds the right-click offset, and dismissMenu clears
            // that offset to hide it. nowPlaying is true only when the player's current song has
            // this id.
            menuAt?.let { SongMenu(s, null, null, it,
                  nowPlaying = nowDelegate.value?.song?.id == s.id,
                  dismissMenu = { menuAt = null }) }

            // Cover, with a checkbox overlaid in selection mode.
            Box(contentAlignment = Alignment.TopStart) {
                // The album name is passed with the song, falling back to the title when the album
                // is empty.
                CoverOf(s, s.album.ifEmpty { s.title }, modifier = Modifier.fillMaxWidth().aspectRatio(1f), 400)
                // Selected songs get an ink-filled box, and unselected ones get 60% black with a
                // mid border.
                if (active) {
                    Box(
                        Modifier
                            .padding(8.dp).size(14.dp)
                            .background(if (sel) Ink.ink else Ink.black.copy(alpha = 0.6f))
                            .border(1.dp, if (sel) Ink.ink else Ink.mid)
                    )
                }
            }
            // The title is drawn at full ink if the song is playing, matches Selected.id, or is
            // picked. Otherwise it is drawn at 0.9 alpha.
            Spacer(Modifier.height(8.dp))
            BasicText(
                s.title.uppercase(),
                style = headline(14.sp, if (nowDelegate.value?.song?.id == s.id ||
                        Selected.id == s.id || sel) Ink.ink else Ink.ink.copy(alpha = 0.9f)),
                maxLines = 2, overflow = TextOverflow.Ellipsis
            )
            // The artist is lowercased and clipped to one line with an ellipsis.
            BasicText(
                s.artist.lowercase(),
                style = pixel(12.sp, Ink.mid),
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
    }
}
