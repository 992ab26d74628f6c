/*
 * Renders one podcast show as a padded row: a bordered artwork box, a gap, then the bold title.
 * Tapping the row and the menu's "open" entry both call the same onClick, while "copy feed" copies
 * the show's feed text. The menu list is built inside remember keyed on the show and the callback,
 * so a new list is made only when either changes.
 */
package app.ink.music

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

// Tile for a single show, with a menu to open it or copy its feed.
@Composable private fun ShowTile(s: Podcasts.Show, onClick: () -> Unit) =
    WithMenu(remember(s, onClick) { { listOf(listOf("open" to onClick, "copy feed" to { copyText(s.feed) })) } }) {
        // Because clickable comes before padding, the 8dp padding is part of the tappable area.
        Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The 48dp bordered box is always drawn, so titles line up even when a show has no
            // art.
            Box(Modifier.size(48.dp).border(0.5.dp, INK_DIM)) { if (!s.art.isNullOrEmpty()) AsyncImage(s.art, "", imageLoader, Modifier.fillMaxSize()) }
            Spacer(Modifier.width(10.dp))
            Text(s.title, color = INK, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
