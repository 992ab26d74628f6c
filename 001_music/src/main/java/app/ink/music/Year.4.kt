/*
 * Draws the top block of the year screen from a Year and a flag that says whether there is
 * listening to show. The accent colour comes from the cover of the song behind the first record,
 * and both branches share it. One remembered Calendar feeds the share of the year passed, the
 * progress line and, when there is data, the day span. Each animation starts from zero once, when
 * the block enters composition. If the flag is false, a notice takes the place of the figures.
 */
package app.ink.music

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Opening of the year screen: the year, how much of it has passed, and either
 * the year's listening numbers or a note that the year starts now.
 */
@androidx.compose.runtime.Composable
private fun Opening(y: Year, some: Boolean) {
    // This is null when there are no records or when song gives nothing back, and then the accent
    // falls back to Ink.ink.
    val top = y.records.firstOrNull()?.first?.let(::song)
    val cover = rememberCover(top, 320)
    val accent = cover?.accent ?: Ink.ink

    // Share of the calendar year already passed.
    val now = remember { java.util.Calendar.getInstance() }
    // Day 1 gives 0, and day 183 of a 365-day year gives 182/365, which is about 0.499, so the
    // line is never full on the last day.
    val gone = (now[java.util.Calendar.DAY_OF_YEAR] - 1f) /
        now.getActualMaximum(java.util.Calendar.DAY_OF_YEAR)
    // The word picked here is used only in the notice shown when there is no listening.
    val computer = if (Home.mac) "mac" else "computer"

    Head("YOUR YEAR")
    androidx.compose.foundation.layout.Row(verticalAlignment = androidx.compose.ui.Alignment.Bottom) {
        Column(Modifier.width(560.dp)) {
            androidx.compose.foundation.text.BasicText(
                y.year.toString(),
                style = headline(180.sp).copy(lineHeight = 180.sp),
                maxLines = 1,
            )
            // A progress line that fills up to the share of the year gone.
            val line = androidx.compose.runtime.remember { androidx.compose.animation.core.Animatable(0f) }
            // With Unit as the key, the animation runs once each time the block enters composition
            // and not again on recomposition.
            androidx.compose.runtime.LaunchedEffect(Unit) {
                line.animateTo(gone, androidx.compose.animation.core.tween(1200, easing = Motion.expo))
            }
            androidx.compose.foundation.layout.Box(
                Modifier.fillMaxWidth().height(2.dp).background(Ink.line),
            ) {
                // fillMaxWidth takes the animated fraction in 0..1 as a share of the width of the
                // grey track.
                Box(Modifier.fillMaxWidth(line.value).fillMaxHeight().background(accent))
            }
            // Math.round turns 0.499 into 50, so the text shows "50%".
            androidx.compose.foundation.text.BasicText(
                "${Math.round(gone * 100)}% of the year gone",
                style = pixel(12.sp, Ink.mid),
                modifier = Modifier.padding(top = 8.dp),
            )
        }

        Spacer(Modifier.width(64.dp))

        if (some) {
            Column(Modifier.padding(bottom = 26.dp)) {
                // Counts the minutes up from zero to the year's total.
                val counted = androidx.compose.runtime.remember {
                    androidx.compose.animation.core.Animatable(0f)
                }
                androidx.compose.runtime.LaunchedEffect(Unit) {
                    counted.animateTo(
                        y.minutes.toFloat(),
                        androidx.compose.animation.core.tween(1400, easing = Motion.expo),
                    )
                }
                // toLong truncates the animated value, and "%,d" groups the digits with the
                // default locale's separator, so 12345.6 shows as "12,345".
                androidx.compose.foundation.text.BasicText(
                    "%,d".format(counted.value.toLong()),
                    style = headline(96.sp).copy(lineHeight = 96.sp),
                )
                androidx.compose.foundation.text.BasicText(
                    "minutes", style = pixel(14.sp, Ink.mid),
                )

                Spacer(Modifier.height(14.dp))

                val songs = "${y.heard} songs"
                val rest = "   ${y.artistCount} artists"
                BasicText(songs + rest, Modifier.coming(1), pixel(13.sp))

                // Days from the first record to now, never fewer than the days listened.
                val first = java.util.Calendar.getInstance().apply { this.timeInMillis = y.since }
                // The difference in whole days, plus one, counts today, so a first record 3 days
                // and 2 hours ago gives 4.
                val balance = ((now.timeInMillis - y.since) / 86_400_000L + 1L).toInt()
                // If the division gives 4 but y.days is 5, the span becomes 5.
                val span = balance.coerceAtLeast(y.days)
                // A first record in the year's first seven days reads as "this year". Otherwise
                // the date is shown in lower case, for example " since 12 march".
                val since = if (first[java.util.Calendar.DAY_OF_YEAR] <= 7) " this year"
                else " since " + SimpleDateFormat("d MMMM", Locale.getDefault())
                    .format(first.time).lowercase(Locale.ROOT)
                BasicText("listened on ${y.days} of $span days$since", Modifier.padding(top = 6.dp).coming(2), pixel(12.sp, Ink.mid))
            }
        } else {
            // This branch has no figures to show, only the notice.
            Column(Modifier.padding(bottom = 26.dp)) {
                androidx.compose.foundation.text.BasicText(
                    "STARTS NOW", style = headline(44.sp),
                )
                Spacer(Modifier.height(12.dp))
                androidx.compose.foundation.text.BasicText(
                    "ink music keeps what you play on this $computer, from today: " +
                        "come back in a while and your year is here. " +
                        "it stays on the $computer.",
                    style = pixel(12.sp, Ink.mid),
                )
            }
        }
    }
}
