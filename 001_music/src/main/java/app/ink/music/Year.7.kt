/*
 * Lays out a ranked list of songs with play counts under a heading. The top entry gets a large
 * cover, album title and an artist-and-count line, and at most four more follow as small cover
 * tiles, each passing the caller's open callback to opens.
 */
package app.ink.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The first row shown large, then the next four in rows of two.
 */
@Composable
private fun Records(title: String, rows: List<Pair<Song, Int>>, said: String,
                    open: (Page) -> Unit, modifier: Modifier) {
    Column(modifier) {
        Head(title)
        Spacer(Modifier.height(16.dp))
        // An empty list draws only the heading and spacers, with no large entry and no grid.
        rows.firstOrNull()?.let { (s, n) ->
            Column(Modifier.opens(open, s)) {
                CoverOf(s, s.album, Modifier.size(260.dp), 640)
                Spacer(Modifier.height(12.dp))
                BasicText(s.album.uppercase(), style = headline(30.sp),
                    overflow = TextOverflow.Ellipsis, maxLines = 2)
                // said is appended right after the count with no separator, so any spacing must be
                // inside it. A count of 1 reads "play", and every other count, including 0, reads
                // "plays".
                BasicText("${s.albumArtist.lowercase()}   " +
                     "$n ${if (n == 1) "play" else "plays"}$said",
                    style = pixel(12.sp, Ink.mid),
                    overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        }
        Spacer(Modifier.height(18.dp))
        // With five or more rows the grid shows entries 2–3 and then 4–5. With four rows the
        // second Row holds a single tile, and rows beyond the fifth are never shown.
        rows.drop(1).take(4).chunked(2).forEachIndexed { r, row ->
            Row(Modifier.padding(bottom = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top) {
                row.forEachIndexed { c, (s, n) ->
                    Column(Modifier.width(150.dp).coming(r * 2 + c).opens(open, s)) {
                        CoverOf(s, s.album, Modifier.size(150.dp), 320)
                        BasicText(s.album.uppercase(),
                            Modifier.padding(top = 6.dp),
                            style = headline(13.sp),
                            overflow = TextOverflow.Ellipsis, maxLines = 1)
                        BasicText("$n ${if (n == 1) "play" else "plays"}",
                            style = pixel(12.sp, Ink.mid))
                    }
                }
            }
        }
    }
}
