/*
 * Renders one row of a lazy track list as a callable object that is passed as the item content.
 * Each call reads the song at the given index and highlights the row whose index equals `at`. When
 * the list is mixed, songs whose id is not in `yours` are dimmed and tagged. A tap runs a click
 * handler that is remembered per record and index.
 */
package app.ink.music

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.HashSet

// One track row of the record side: number, title, source tag and length.
private class RecordSideItem(
    private val items: List<Song>,
    private val at: Int,
    private val mixed: Boolean,
    private val yours: HashSet<String>,
    private val record: List<Song>,
    private val wholeDelegate: State<*>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(lazyScope: LazyItemScope, index: Int) {
        // The index must lie within items; items[index] throws for an index out of range.
        val s = items[index]
        // Only this row is drawn in Ink.ink, so a negative `at` highlights no row.
        val on = index == at
        // When mixed is false, no row counts as theirs, whatever `yours` holds.
        val theirs = mixed && s.id !in yours
        // The null indication means no press effect is drawn. The click handler is rebuilt only
        // when record or index changes.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(
                    remember { MutableInteractionSource() }, null,
                    onClick = felt(onClick = remember(record, index) { RecordPlayAction(record, index) }),
                )
                .padding(vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // the album's own track number only when no whole record is set
            val n = if (wholeDelegate.value == null && s.track > 0) s.track else index + 1
            // padStart pads to at least two digits: 7 shows as "07", while 12 and 105 stay as they
            // are.
            BasicText(
                n.toString().padStart(2, '0'), Modifier.width(44.dp),
                headline(18.sp, if (on) Ink.ink else Ink.dim),
            )
            // The weight makes this area fill the width between the number column and the
            // duration.
            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f, false) lets the title shrink to its text and ellipsize when space
                // runs short, so the tag stays beside it.
                BasicText(
                    s.title.uppercase(), Modifier.weight(1f, false),
                    headline(20.sp, if (on) Ink.ink else if (theirs) Ink.dim else Ink.mid),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                if (theirs) BasicText(
                    "youtube music", Modifier.padding(start = 12.dp),
                    pixel(12.sp, Ink.dim), maxLines = 1,
                )
            }
            // A zero or negative duration leaves out the time column.
            if (s.duration > 0L) BasicText(
                clock(s.duration), Modifier.padding(start = 16.dp),
                pixel(12.sp, if (on) Ink.ink else Ink.dim),
            )
        }
    }
}
