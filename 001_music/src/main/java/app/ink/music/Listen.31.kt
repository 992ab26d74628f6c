/*
 * builds the tile for one list in the grid, a black cover square over either its name or an inline
 * rename field, plus a grid item for the lists strip and the loved list's cover. the tile's
 * renaming state belongs to the caller and is also cleared here once a rename finishes or is
 * cancelled.
 */
package app.ink.music

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// a list's tile: the cover square, then either its name or the rename field
@Composable
private fun ListTileContent(
  renaming: MutableState<Boolean>,
  onClick: () -> Unit,
  rename: ((String) -> Unit)?,
  name: String,
  said: String,
  art: @Composable () -> Unit,
) {
  // remembered so one interaction source survives recomposition; with indication null, taps draw
  // no ripple.
  val tapped = remember { MutableInteractionSource() }
  // taps do nothing while renaming, so working in the field never opens the list.
  Column(Modifier.clickable(interactionSource = tapped, indication = null, onClick = felt { if (!renaming.value) onClick() })) {
    // the cover, one square deep
    Box(
      Modifier.fillMaxWidth().aspectRatio(1f).background(Ink.black),
      contentAlignment = Alignment.TopStart,
    ) {
      // the art is drawn from the square's top start corner.
      art()
    }
    Spacer(Modifier.height(8.dp))
    // naming in place: done renames and closes the field, cancel just closes it
    if (renaming.value && rename != null) {
      // with no rename callback, the name stays shown even when renaming is true.
      RenameField(name, { rename(it); renaming.value = false }, 15.sp) { renaming.value = false }
    } else UnderCover(name, said)
  }
}

// the lists strip spans a whole row of the grid
private fun LazyGridScope.listsHeader(open: (Page) -> Unit) {
  // maxLineSpan takes every column, however many the grid has.
  item(span = { GridItemSpan(maxLineSpan) }) { ListsView(open) }
}

// the loved list's cover
@Composable
private fun LovedCover(loved: List<Song>) {
  // the loved songs go straight to Mosaic along with the string "loved".
  Mosaic(loved, "loved")
}
