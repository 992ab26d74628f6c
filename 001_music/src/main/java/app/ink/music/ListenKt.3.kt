/*
 * Draws a square mix tile and supplies small helpers for lists: setters that write into shared
 * MutableState and key builders for lazy list items. The tile layers optional artwork, a large
 * mark and the album title inside a black square, with the artist line below it.
 */
package app.ink.music

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Text colour drawn over album artwork.
private val ON_ART = Color(0xFFF6F1E9)

/**
 * The column is 170 dp wide, and the box fills that width at a 1:1 ratio, so the artwork area is
 * always a 170 dp square.
 */
@Composable
private fun MixTileBody(onClick: () -> Unit, a: TubeAlbum, mark: String, pic: Song?) {
    val source = remember { MutableInteractionSource() }
    // Because indication is null, no press highlight is drawn, but a tap still runs onClick after
    // it is passed through felt.
    Column(Modifier.width(170.dp).clickable(interactionSource = source, indication = null, onClick = felt(onClick = onClick))) {
        Box(Modifier.fillMaxWidth().aspectRatio(1f).background(Color.Black)) {
            pic?.let { Mono(it, Modifier.fillMaxSize()) }
            // Shorter marks get a larger type size.
            val style = headline(
                when {
                    // For example, a 6-character mark fails the first two tests and gets 26 sp,
                    // while an 8-character mark falls through to 22 sp.
                    mark.length <= 2 -> 68.sp
                    mark.length <= 5 -> 36.sp
                    mark.length <= 7 -> 26.sp
                    else -> 22.sp
                },
                ON_ART
            )
            BasicText(mark, Modifier.padding(start = 10.dp, top = 8.dp), style = style)
            // The title is upper-cased, pinned to the bottom-left corner and cut with an ellipsis
            // after three lines.
            BasicText(
                a.title.uppercase(),
                Modifier.align(Alignment.BottomStart).padding(10.dp),
                style = headline(16.sp, ON_ART),
                overflow = TextOverflow.Ellipsis,
                maxLines = 3
            )
        }
        Spacer(Modifier.height(8.dp))
        // An empty artist is shown as "mix"; the text is lower-cased and kept to a single line.
        BasicText(a.artist.ifEmpty { "mix" }.lowercase(), style = pixel(12.sp, Ink.mid), overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}

private fun knowMeWhere(w: String, where: MutableState<String>) { where.value = w }
private fun knowMeName(name: MutableState<String>, it: String) { name.value = it }

/**
 * The key is the pick's from, artist and title joined with no separator.
 */
private fun shownKey(it: Picks.Shown): Any = it.pick.from + it.pick.artist + it.pick.title

private fun newFromYoursShelf(list: List<Picks.Shown>, open: (Page) -> Unit, scope: LazyListScope) {
    // Keying each row by shownKey lets the lazy list keep item state when the list order changes.
    scope.items(list, key = { shownKey(it) }) { s ->
        NewFromYoursItem(s, open)
    }
}

// Stable key for each picked-for-you item.
private fun pickedKey(it: ForYou.Placed): String = "fy" + Curation.key((it.item as Picks.Shown).pick)
