/*
 * Renders an artist card keyed by the name n. It looks up the artist's info, then shows a square
 * picture, the uppercased name, an optional audience line, an optional quote and a row of action
 * words. Tapping the picture or "their page" opens the artist page, and "play" appears only when
 * info has top tracks.
 */
package app.ink.music

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun WhoIsContent(open: (Page) -> Unit, n: String) {
    val info = rememberArtist(n)
    // While info is null, the page opens with n as the name and an empty id. Keying remember on
    // open, info and n reuses the same lambda across recompositions until one of them changes.
    val onDoor = remember(open, info, n) { { open(Page.Artist(info?.name ?: n, info?.id ?: "")) } }

    Column {
        // Remembered so the interaction source survives recomposition; with indication = null the
        // tap draws no visual feedback.
        val hover = remember { MutableInteractionSource() }
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clickable(interactionSource = hover, indication = null, onClick = felt(onClick = onDoor)),
        ) {
            ArtistPicture(n, info, 300.dp)
        }

        Spacer(Modifier.height(12.dp))

        // Name: two lines at most.
        BasicText(
            text = n.uppercase(),
            style = headline(24f.sp),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )

        // Skipped when info is null or audience is empty. Lowercasing first lets the replace match
        // any casing, so "1.2M Monthly Audience" becomes "1.2m a month".
        info?.audience?.takeIf { it.isNotEmpty() }?.let { r ->
            BasicText(
                r.lowercase().replace("monthly audience", "a month"),
                style = pixel(12f.sp, Ink.mid),
            )
        }

        // Keyed on about, so pullQuote reruns only when that text changes, and only the first part
        // of its result is kept.
        val quote = info?.let { remember(it.about) { Artists.pullQuote(it.about).first } }
        if (quote != null) {
            Spacer(Modifier.height(8.dp))
            BasicText(
                text = quote.lowercase(),
                style = pixel(13f.sp, Ink.ink.copy(alpha = 0.75f)).copy(lineHeight = 20f.sp),
                maxLines = 5,
                overflow = TextOverflow.Ellipsis,
            )
        }

        Spacer(Modifier.height(10.dp))

        Row(
            horizontalArrangement = Arrangement.spacedBy(22.dp),
        ) {
            // The play word is shown only when top is non-empty, and its remembered lambda is
            // rebuilt only when top changes.
            info?.top?.takeIf { it.isNotEmpty() }?.let { t ->
                val onPlay = remember(t) { { Player.play(t) } }
                Word("play", pixel(14f.sp), pad = 8.dp, onClick = onPlay)
            }
            Word("their page", pixel(14f.sp, Ink.mid), pad = 8.dp, onClick = onDoor)
        }
    }
}
