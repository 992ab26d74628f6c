/*
 * Builds a screen step with a scrolling column: a flow of genre chips, a fixed gap, then a
 * grid-like flow of offered items whose square size is derived from the available width.
 */
package app.ink.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun LikeStepRow(
	genres: SnapshotStateList<String>,
	offered: List<String>,
	picked: SnapshotStateList<String>,
) {
	Row(
		modifier = Modifier.fillMaxSize(),
		horizontalArrangement = Arrangement.Start,
		verticalAlignment = Alignment.Top,
	) {
		// Being the Row's only child, weight(1f) gives this box the full row width, so maxWidth is
		// the whole width.
		BoxWithConstraints(Modifier.weight(1f).fillMaxHeight()) {
			// Aim for squares about 150 dp wide, three to six across, with an 18 dp gap; the
			// side length fills the available width evenly.
			val columns = (maxWidth / 150.dp).toInt().coerceIn(3, 6)
			// Example: maxWidth 500 dp gives 3 columns and side (500 − 36) / 3 ≈ 154.7 dp, so
			// three squares plus two gaps fill exactly 500 dp.
			val squareSide = (maxWidth - 18.dp * (columns - 1)) / columns
			Column(
				Modifier.verticalScroll(rememberScrollState()),
				verticalArrangement = Arrangement.Top,
				horizontalAlignment = Alignment.Start,
			) {
				FlowRow(
					horizontalArrangement = Arrangement.spacedBy(22.dp),
					verticalArrangement = Arrangement.spacedBy(2.dp),
				) {
					likeStepGenreChips(genres, this@FlowRow)
				}
				Spacer(Modifier.height(32.dp))
				FlowRow(
					horizontalArrangement = Arrangement.spacedBy(18.dp),
					verticalArrangement = Arrangement.spacedBy(18.dp),
				) {
					// The 18 dp spacing here must match the gap in the side formula, or the last
					// square of each row overflows and wraps.
					likeStepOfferedChips(offered, picked, squareSide, this@FlowRow)
				}
			}
		}
	}
}
