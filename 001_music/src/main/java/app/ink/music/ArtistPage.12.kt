/*
 * Renders one lazy-list item of the artist page as a column holding the shown name, an 18 dp
 * spacer and a wrapping row of the counts and actions blocks. The column is measured through
 * artistPageLayout, which receives a lift that depends on the wide flag. Wide screens get that
 * lift and no top gap, while narrow screens get a 10 dp gap and no lift.
 */
package app.ink.music

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.lazy.LazyItemScope

// One lazy list item of the artist page. It lays out a title, a spacer and a
// wrapping row of the two given content blocks. The members used here, declared
// elsewhere in the file, are:
//   private fun BigName(name: String, room: Dp)
//   private fun artistPageLayout(over: Dp, scope: MeasureScope, m: Measurable, c: Constraints): MeasureResult
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun LazyItemScope.artistPageItem(
    wide: Boolean,
    side: Dp,
    shown: String,
    inner: Dp,
    counts: @Composable () -> Unit,
    actions: @Composable () -> Unit,
) {
    // Offset handed to the layout block: 15% of the side width on wide
    // screens, none otherwise.
    val lift = if (wide) side * 0.15f else 0.dp
    // The gap is nonzero only when lift is zero. For example, a wide item with side 400 dp gets
    // lift 60 dp and gap 0 dp.
    val gap = if (wide) 0.dp else 10.dp
    // Padding comes before layout in the chain, so artistPageLayout receives constraints already
    // reduced by the top gap.
    Column(
        modifier =
            Modifier.padding(top = gap).layout { m, c ->
                artistPageLayout(lift, this, m, c) },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The name gets inner as its room, not the full item width.
        BigName(shown, inner)
        Spacer(Modifier.height(18.dp))
        // When counts and actions don't fit on one line, they wrap onto more lines spaced 8 dp
        // apart.
        FlowRow(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Counts are emitted first, so they lead the row and come before actions when it
            // wraps.
            counts()
            actions()
        }
    }
}
