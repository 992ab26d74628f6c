/*
 * Lays out the festival view as a row: tiles from festivalRows on the left and, in wide boxes, a
 * WhoIs panel on the right. The over state is handed to the tiles and read here, so the name it
 * holds picks the panel's entry.
 */
package app.ink.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Festival content: a row with the bill and the yours tiles, and the who-is panel when there is room.
@Composable
private fun festivalContent(
    bill: List<String>,
    yours: List<String>,
    open: (Page) -> Unit,
    over: MutableState<String?>,
) = BoxWithConstraints {
    // At 760dp, the 36dp spacer and 260dp panel leave 464dp for the tiles; any narrower and the
    // panel is dropped.
    val beside = maxWidth >= 760.dp                       // room for the panel next to the tiles
    Row(verticalAlignment = Alignment.Top) {
        // Weight without fill lets the tiles take only the width left beside the panel, never
        // stretching past their content or 780dp.
        FlowRow(
            modifier = Modifier.weight(1f, false).widthIn(max = 780.dp),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            itemVerticalAlignment = Alignment.Bottom,
        ) {
            festivalRows(bill, yours, open, over)
        }
        if (beside) {
            Spacer(Modifier.width(36.dp))
            // Falls back to the first name on the bill when nothing is picked.
            val shown = over.value ?: bill.first()
            WhoIs(shown, open, modifier = Modifier.width(260.dp))
        }
    }
}
