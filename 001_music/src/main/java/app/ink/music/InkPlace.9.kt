/*
 * Lays out song covers as a square two-by-two mosaic inside a constrained box.
 */
package app.ink.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity

// Up to four distinct covers in a two-by-two grid sized from half the available width;
// missing cells are filled with spacers.
@Composable
private fun BoxWithConstraintsScope.MosaicCells(songs: List<Song>) {
  // Each cell is half the width in Dp; the rounded pixel size also goes to Covered, so a 300dp
  // width at density 2 gives 150dp and 300px.
  val c = maxWidth / 2; val px = with(LocalDensity.current) { c.roundToPx() }
  // Songs with no art are keyed by albumId, so they collapse to one cell per album.
  val four = songs.distinctBy { it.art ?: it.albumId }.take(4)
  Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    repeat(2) { r -> Row(verticalAlignment = Alignment.Top) {
      // Cells fill in row-major order (index 2 * r + k), so three covers leave only the
      // bottom-right cell as a spacer.
      repeat(2) { k -> val s = four.getOrNull(2 * r + k)
        if (s == null) Spacer(Modifier.size(c)) else Covered(s, Modifier.size(c), px) }
    } }
  }
}
