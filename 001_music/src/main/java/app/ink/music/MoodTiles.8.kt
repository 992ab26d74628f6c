/*
 * Draws one mood tile: a square box with optional cover art, the mood name in uppercase on a black
 * label at its bottom-left corner, and the mood's line of text underneath. The caller's side sets
 * both the tile width and the headline size.
 */
package app.ink.music

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun moodTileContent(side: Dp, onClick: () -> Unit, m: InkMoods.Mood, art: String?) {
    // Remembered so the same interaction source is kept across recompositions; with indication set
    // to null, the click shows no visual feedback.
    val source = remember { MutableInteractionSource() }
    Column(
        modifier = Modifier.width(side)
            .clickable(interactionSource = source, indication = null, onClick = felt(onClick = onClick)),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // aspectRatio(1f) makes the box as tall as the tile is wide, so the tile is a square plus
        // the text below it.
        Box(
            Modifier.fillMaxWidth().aspectRatio(1f),
            contentAlignment = Alignment.BottomStart,
        ) {
            // When art is null, the square stays empty behind the label.
            if (art != null) {
                // Keyed on art, so the song is rebuilt only when the art string changes.
                val song = remember(art) { faceSong("mood ${m.key}", art, ghost = true) }
                Covered(song, Modifier.fillMaxSize(), 340)
            }
            // Tiles wider than 200dp get a 30sp headline and narrower ones get 22sp. For example,
            // a side of 160dp gives 22sp.
            val on = side > 200.dp
            BasicText(
                text = m.name.uppercase(),
                modifier = Modifier.background(Ink.black)
                    .padding(start = 8.dp, end = 10.dp, top = 6.dp, bottom = 4.dp),
                style = headline(if (on) 30.sp else 22.sp),
                maxLines = 2,
            )
        }
        Spacer(Modifier.height(8.dp))
        // Like the name label, the mood line is capped at two lines.
        BasicText(
            text = m.line,
            style = pixel(12.sp, Ink.mid),
            maxLines = 2,
        )
    }
}

/** Upcoming festivals as shelf items, keyed by festival name. */
private fun androidx.compose.foundation.lazy.LazyListScope.shelfItems(soon: List<Festivals.Festival>,
    open: (Page) -> Unit, each: Dp) = items(soon.size, key = { soon[it].name }) { shelfItemContent(soon, each, open, it) }
