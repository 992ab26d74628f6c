/*
 * Draws a clickable festival poster card and formats the festival's date range for its footer.
 * FestivalPoster stacks a header line, the uppercased name, up to six artists and a count of the
 * rest, then pins the text from dates() to the bottom edge.
 */
package app.ink.music

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.datetime.toJavaLocalDate

@Composable
fun FestivalPoster(f: Festivals.Festival, modifier: Modifier, onClick: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    // A 0.8 aspect ratio makes the card 4 wide by 5 tall, and a null indication means a tap shows
    // no ripple.
    Column(modifier.aspectRatio(0.8f).border(1.dp, Ink.line)
        .clickable(interactionSource = interaction, indication = null, onClick = felt(onClick = onClick)).padding(16.dp),
        verticalArrangement = Arrangement.Top) {
        BasicText("${f.`when`()} · ${f.city}", style = pixel(12.sp, Ink.mid))
        Spacer(Modifier.height(6.dp))
        BasicText(f.name.uppercase(), style = headline(26.sp).copy(lineHeight = 28.sp), maxLines = 2)
        Spacer(Modifier.height(14.dp))
        // The first two artists are headlined; the next four are set smaller.
        f.artists.take(2).forEach {
            BasicText(it.uppercase(), style = headline(17.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.height(4.dp))
        f.artists.drop(2).take(4).forEach {
            BasicText(it.uppercase(), style = headline(12.sp, Ink.mid), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Only artists past the sixth are counted: with 9 artists, 2 are headlined, 4 are set
        // smaller, and "and 3 more" follows.
        if (f.artists.size > 6)
            BasicText("and ${f.artists.size - 6} more", style = pixel(12.sp, Ink.dim), modifier = Modifier.padding(top = 4.dp))
        // The weighted spacer takes all spare height, so the dates always sit at the bottom of the
        // card.
        Spacer(Modifier.weight(1f))
        BasicText(dates(f), style = pixel(12.sp, Ink.mid))
    }
}

fun dates(f: Festivals.Festival): String {
    // A fixed English locale keeps month abbreviations the same whatever the device language.
    val fmt = DateTimeFormatter.ofPattern("MMM d", Locale.ENGLISH)
    val (s, e) = f.start.toJavaLocalDate() to f.end.toJavaLocalDate()
    // Same-month ranges drop the repeated month, so "Jun 5 – 8" becomes "jun 5 – 8" and "Jun 28 –
    // Jul 2" becomes "jun 28 – jul 2".
    val range = if (s.month == e.month) "${fmt.format(s)} – ${e.dayOfMonth}" else "${fmt.format(s)} – ${fmt.format(e)}"
    return range.lowercase()
}
