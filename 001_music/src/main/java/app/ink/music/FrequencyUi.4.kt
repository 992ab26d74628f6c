/*
 * Builds an artist tile whose face comes from the artist's own song, or else from a song made from
 * a fetched artist photo, or else from a name cover. A 320 px cover is loaded for that song. An
 * effect then waits by rank, shows an animated dither, and fades the real image in over it.
 */
package app.ink.music

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** An artist tile: the artist's cover (or a name cover when there is no song) with the name
 *  beneath it. A tap opens the artist page. */
@Composable
private fun FoundTile(name: String, k: Int, side: Dp) {
    // The artist's own song, preferring a loved one; it paints the face.
    val own = remember(name) {
        // A row matches when its artist text before the first ", " equals the name, ignoring case.
        // Loved rows win over the first match. The lookup is keyed only on name, so later library
        // or loved changes don't redo it.
        val liked = Loved.ids.value
        (Library.songs.value + TubeAccount.liked.value)
            .filter { it.artist.substringBefore(", ")
                .equals(name, ignoreCase = true) }
            .let { rows -> rows.firstOrNull { it.id in liked } ?: rows.firstOrNull() }
    }
    // The fetch runs only when no own song was found; otherwise info stays null.
    val info by produceState<ArtistInfo?>(null, name, own == null) {
        if (own == null) Artists.of(name).collect { value = it }
    }
    // No song of theirs: a song built from the fetched artist photo paints the face.
    val song: Song? = when {
        // The photo song is remembered per photo, so recompositions reuse the same face song.
        own != null -> own
        else -> info?.photo?.let { photo -> remember(photo) { faceSong(name, photo, true) } }
    }

    // Blocks first, then the photo fades up through the dither; each tile waits its turn by
    // rank. With reduced motion the photo shows solid at once.
    val less by Moves.less.collectAsState()
    // With reduced motion, shown starts true and printed at 1, so the dither branch never draws.
    var shown by remember { mutableStateOf(less) }
    val printed = remember { Animatable(if (less) 1f else 0f) }
    val cover = rememberCover(song, px = 320)
    LaunchedEffect(cover) {
        if (less || cover == null) return@LaunchedEffect
        // For rank 3 this waits 480 ms. The dither then runs 900 ms and the fade 700 ms, so the
        // photo is solid after about 2.08 s.
        kotlinx.coroutines.delay(k * 160L)        // staggered by rank
        shown = true
        kotlinx.coroutines.delay(900L)
        // The photo builds up through the dither with an expo ease over 0.7s.
        printed.animateTo(1f, tween(700, easing = Motion.expo))
    }
    Column(Modifier.width(side).pointerHoverIcon(PointerIcon.Hand)
        // The tile opens the artist page.
        .clickable(remember { MutableInteractionSource() }, null,
            onClick = felt { Nav.open(Page.Artist(name)) })) {
        Box(Modifier.size(side).background(Ink.black), contentAlignment = Alignment.TopStart) {
            if (song != null) {
                // The dither draws only until the fade completes; before shown is set, the tile is
                // the bare black box.
                if (shown && printed.value < 1f)
                    Dithered(song, Modifier.fillMaxSize(), px = 320,
                        look = Print.DITHER, animate = true)
                cover?.let {
                    // The image alpha tracks printed, so the photo fades in over the dither
                    // underneath.
                    Image(it.image, null, Modifier.fillMaxSize().graphicsLayer {
                        alpha = printed.value
                    }, contentScale = ContentScale.Crop)
                }
            } else NameCover(name, side)
        }
        // The name is lowercased and cut to one ellipsized line.
        BasicText(said(name.lowercase()), Modifier.padding(top = 6.dp),
            label(Ink.mid), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
