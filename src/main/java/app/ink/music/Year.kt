/*
 * Summarises one calendar year of play history. of() keeps only plays timed within that year,
 * groups them by song, by album and first artist, and by first artist, then packs counts, top-five
 * lists, minutes per hour and distinct days into an immutable Year.
 */
package app.ink.music

import java.util.Calendar
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import java.text.SimpleDateFormat
import java.util.Locale
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color

/**
 * Listening totals for one calendar year, built from the play history.
 */
data class Year(
    val year: Int,
    val since: Long,
    val minutes: Long,
    val songs: List<Pair<History.Heard, Int>>,
    val artists: List<Pair<String, Int>>,
    val records: List<Pair<History.Heard, Int>>,
    val heard: Int,
    val artistCount: Int,
    val hours: List<Long> = List(24) { 0L },
    val days: Int = 0,
    val listens: List<History.Heard> = emptyList(),
) {
    companion object {
        fun of(all: List<History.Heard>, year: Int = Calendar.getInstance().get(Calendar.YEAR)): Year {
            // clear() drops the current time fields, so from is exactly local midnight on 1
            // January; month 0 is January.
            val from = Calendar.getInstance().apply { clear(); set(year, 0, 1) }.timeInMillis
            val to = Calendar.getInstance().apply { clear(); set(year + 1, 0, 1) }.timeInMillis
            val these = all.filter { it.at in from until to }
            // First credited artist, or "unknown" when none is given
            fun who(h: History.Heard) = h.artist.substringBefore(", ").ifEmpty { "unknown" }
            val bySong = these.groupBy { Radio.key(it.title, it.artist) }
            // Album keys ignore case and include the first artist, so same-named albums by
            // different artists stay apart.
            val byRecord = these.filter { it.album.isNotEmpty() }
                .groupBy { "${it.album.lowercase()}/${who(it).lowercase()}" }
            val byArtist = these.groupBy { who(it) }
            val cal = Calendar.getInstance()
            val hours = LongArray(24)
            val days = HashSet<Int>()
            for (h in these) {
                cal.timeInMillis = h.at
                // Each play is cut to whole minutes, so a 90 000 ms play adds 1; hour totals can
                // sum below minutes.
                hours[cal.get(Calendar.HOUR_OF_DAY)] += h.ms / 60000
                days += cal.get(Calendar.DAY_OF_YEAR)
            }

            // since is 0 for an empty year; "unknown" is left out of artists but still counted in
            // artistCount.
            return Year(
                year = year,
                since = these.minOfOrNull { it.at } ?: 0,
                minutes = these.sumOf { it.ms } / 60_000,
                songs = bySong.values.map { it.last() to it.size }.sortedByDescending { it.second }.take(5),
                artists = byArtist.map { it.key to it.value.size }.filter { it.first != "unknown" }
                    .sortedByDescending { it.second }.take(5),
                records = byRecord.values.map { it.last() to it.size }.sortedByDescending { it.second }.take(5),
                heard = bySong.size,
                artistCount = byArtist.size,
                hours = hours.toList(),
                days = days.size,
                listens = these,
            )
        }
    }
}

/*
 * Turns listening history into a time-weighted sound-quality tally, and provides a staggered
 * entrance animation and a section heading for Compose lists; soundOf looks up each listen in
 * Library and sorts its milliseconds into buckets.
 */
/** A play as a track, built from the listen when the library doesn't have it */
private fun History.Heard.song(): Song = Library.song(id) ?: Song(id, "", title, artist, album,
    record.ifEmpty { "h$id" }, artist, 0, 1, 0, 0)
@JvmName("songOfHeard")
private fun song(h: History.Heard): Song = h.song()

/** This year's totals, from the history on this machine. */
private fun loadYear(): Year = Year.of(History.read())

/** Summarise listens as a [Sound] tally, time-weighted */
private fun soundOf(listens: List<History.Heard>): Sound? {
    var hi = 0L; var cd = 0L; var tube = 0L
    val favorite = HashMap<String, Long>()
    listens.forEach { l ->
        val song = Library.song(l.id)
        when {
            // Listens that are unknown or not lossless count as streams only if the track has a
            // format or the id starts with "y"; any other unknown listen counts nowhere.
            song == null || song.format !in Heard.LOSSLESS -> when {
                song != null && song.format.isNotEmpty() -> {
                    val key = if (song.tube) "youtube's streams" else song.format
                    tube += l.ms; favorite[key] = (favorite[key] ?: 0) + l.ms
                }
                l.id.startsWith("y") -> {
                    tube += l.ms; favorite["youtube's streams"] = (favorite["youtube's streams"] ?: 0) + l.ms
                }
            }
            // Reached only for a known lossless track, because the first branch already took every
            // null song.
            song.hiRes -> { hi += l.ms; song.quality.ifEmpty { null }?.let { favorite[it] = (favorite[it] ?: 0) + l.ms } }
            else -> { cd += l.ms; song.quality.ifEmpty { null }?.let { favorite[it] = (favorite[it] ?: 0) + l.ms } }
        }
    }
    // An empty or wholly uncounted list gives null rather than dividing by zero; 3000 ms hi-res
    // and 1000 ms CD give 0.75, 0.25 and 0.
    val total = (hi + cd + tube).toFloat().takeIf { it > 0 } ?: return null
    return Sound(hi / total, cd / total, tube / total, favorite.maxByOrNull { it.value }?.key ?: "")
}

/** Eases the item in after a delay staggered by its index */
@Composable
private fun Modifier.coming(i: Int): Modifier {
    val t = remember { Animatable(0f) }
    // Keyed on Unit, so it runs once when the item enters; item 3 waits 180 ms before it starts.
    LaunchedEffect(Unit) { delay(60L * i); t.animateTo(1f, animationSpec = tween(260, easing = Motion.expo)) }
    return graphicsLayer {
        alpha = t.value
        translationY = (1f - t.value) * 28.dp.toPx()
        scaleX = 0.96f + .04f * t.value; scaleY = scaleX
    }
}

@Composable
private fun Head(title: String) {
    BasicText(title, style = headline(22.sp, Ink.mid))
}

/*
 * Builds a scrollable year-in-review screen from two sources loaded independently: a local Year
 * read on the IO dispatcher and the server's six most-played entries. Until the Year arrives only
 * the close control shows; the sections then render top to bottom, with the personal ones gated on
 * listened minutes.
 */
@Composable
fun YearPage(open: (Page) -> Unit, onClose: () -> Unit) {
    // Starts as null and is filled once loadYear finishes off the main thread, so the page
    // recomposes when it lands.
    val year by produceState<Year?>(null) { value = withContext(Dispatchers.IO) { loadYear() } }
    // Play counts come from the server, across every app.
    val ever by produceState(emptyList<Server.Played>()) { value = Server.mostPlayed(6) }
    // Copied to a local so the null check below smart-casts, which a delegated property cannot do.
    val y = year
    Column(Modifier.fillMaxSize()) {
        Close(onClose)
        if (y != null) {
            // With zero minutes only the opening shows, and the personal sections are skipped.
            val some = y.minutes > 0
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                    .padding(start = SIDE, end = SIDE, top = 8.dp, bottom = 48.dp)
            ) {
                Opening(y, some)
                if (some) {
                    Spacer(Modifier.height(64.dp)); TopArtist(y, open)
                    Spacer(Modifier.height(64.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(56.dp)) {
                        TopSongs(y, Modifier.weight(1f))
                        Records("YOUR RECORDS", y.records.map { (h, n) -> song(h) to n }, "", open, Modifier.weight(1f))
                    }
                    Spacer(Modifier.height(64.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(56.dp)) {
                        Hours(y, Modifier.weight(1f)); Sounded(y, Modifier.weight(1f))
                    }
                }
                // Shown even when no minutes were played, but only after the local Year has
                // loaded, since it sits inside that check.
                if (ever.isNotEmpty()) {
                    Spacer(Modifier.height(64.dp))
                    Records("ALL TIME ON YOUR SERVER",
                        ever.map { it.face to it.plays },
                        said = ", every app", open, Modifier.fillMaxWidth(0.5f))
                }
            }
        }
    }
}

/*
 * Draws the top block of the year screen from a Year and a flag that says whether there is
 * listening to show. The accent colour comes from the cover of the song behind the first record,
 * and both branches share it. One remembered Calendar feeds the share of the year passed, the
 * progress line and, when there is data, the day span. Each animation starts from zero once, when
 * the block enters composition. If the flag is false, a notice takes the place of the figures.
 */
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

/*
 * Builds a year-summary section about the listener's leading artist. TopArtist takes the first
 * entry of y.artists as the lead artist, loads that artist's info asynchronously and picks a
 * portrait. It then lays out a header, the clickable dithered portrait beside the other artists
 * ranked with their counts, and a large marquee of the lead name. Every artist tap reports a
 * Page.Artist through the open callback.
 */
@Composable private fun TopArtist(y: Year, open: (Page) -> Unit) {
    // An empty artist list returns before anything is drawn, so the header is skipped too.
    val (name, n) = y.artists.firstOrNull() ?: return
    // Starts as null and restarts collection when name changes, so early frames use the song
    // fallback until info arrives.
    val info = produceState<ArtistInfo?>(null, name) { Artists.of(name).collect { value = it } }.value
    // Without a photo, fall back to the first heard song whose lead artist matches.
    val face = info?.photo?.let { remember(it) { faceSong(name, it, true) } }
        ?: y.records.firstOrNull { it.first.artist.substringBefore(", ").equals(name, true) }
            ?.let { song(it.first) }
    Head("YOUR ARTIST")
    Spacer(Modifier.height(16.dp))
    Row(verticalAlignment = Alignment.Bottom) {
        // Passing null indication makes the portrait tappable without a visual press effect.
        Box(Modifier.size(360.dp).clickable(
            remember { MutableInteractionSource() }, null) { open(Page.Artist(name)) }) {
            face?.let { Dithered(it, Modifier.fillMaxSize(), 2 * 360) }
        }
        Spacer(Modifier.width(48.dp))
        Column(Modifier.weight(1f)) {
            BasicText("$n plays, more than anyone", style = pixel(12.sp, Ink.mid), modifier = Modifier.coming(0))
            Spacer(Modifier.height(14.dp))
            // Ranks shown start at 2 because the lead artist is dropped, and the coming index
            // starts at 1 because the play-count line above uses 0.
            y.artists.drop(1).forEachIndexed { i, (a, c) ->
                Row(Modifier.padding(vertical = 6.dp).coming(i + 1),
                    verticalAlignment = Alignment.Bottom) {
                    BasicText("${i + 2}", style = pixel(12.sp, Ink.mid), modifier = Modifier.width(30.dp).padding(bottom = 4.dp))
                    Word(a.uppercase(), headline(28.sp), Modifier.weight(1f)) { open(Page.Artist(a)) }
                    BasicText("$c", style = pixel(12.sp, Ink.mid), modifier = Modifier.padding(start = 12.dp, bottom = 4.dp))
                }
            }
        }
    }
    // The lead artist's name closes the section as a large full-width marquee.
    Marquee(name, true, Modifier.fillMaxWidth(), 120.sp)
}

/*
 * Renders a year's ranked songs: the first entry as a large cover with title, artist and play
 * count, and every other entry as a compact row. Tapping any entry plays the whole ranked list as
 * one queue, starting at that entry's position, so the queue's order must match y.songs.
 */
@Composable
private fun TopSongs(y: Year, modifier: Modifier) {
    // With no songs nothing is drawn at all, including the heading, and the queue[0] reads below
    // are never reached on an empty list.
    val top = y.songs.firstOrNull() ?: return
    val (song0, count0) = top
    // The queue is built once per Year through song, so queue index n always matches y.songs index
    // n.
    val queue = remember(y) { y.songs.map { song(it.first) } }
    Column(modifier, Arrangement.Top, Alignment.Start) {
        Head("YOUR SONGS")
        Spacer(Modifier.height(16.dp))

        // Passing null as the indication makes the tap area show no press effect.
        Column(
            Modifier.clickable(remember { MutableInteractionSource() }, null) { Player.play(queue, 0) },
            Arrangement.Top, Alignment.Start,
        ) {
            // When the album is empty, the song title is used in its place.
            CoverOf(queue[0], queue[0].album.ifEmpty { song0.title }, Modifier.size(260.dp), 640)
            Spacer(Modifier.height(12.dp))
            BasicText(song0.title.uppercase(), style = headline(34.sp), overflow = TextOverflow.Ellipsis, maxLines = 2)
            // The play count is singular only for exactly one play, so a count of 1 reads "1 play"
            // and a count of 3 reads "3 plays".
            BasicText(
                "${song0.artist.lowercase()}   $count0 ${if (count0 == 1) "play" else "plays"}",
                style = pixel(12.sp, Ink.mid), overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
        }

        Spacer(Modifier.height(18.dp))

        // After drop(1), row i holds y.songs[i + 1]. For example, the third song has i = 1 and
        // plays from queue[2], while the stagger index still starts at 0.
        y.songs.drop(1).forEachIndexed { i, (song, count) ->
            val step = Modifier.fillMaxWidth().padding(vertical = 6.dp).coming(i)
            Row(
                step.clickable(remember { MutableInteractionSource() }, null) { Player.play(queue, i + 1) },
                Arrangement.Start, Alignment.CenterVertically,
            ) {
                CoverOf(queue[i + 1], queue[i + 1].album.ifEmpty { song.title }, Modifier.size(44.dp), 160)
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    BasicText(song.title.uppercase(), style = headline(17.sp), overflow = TextOverflow.Ellipsis, maxLines = 1)
                    BasicText(song.artist.lowercase(), style = pixel(12.sp, Ink.mid), overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
                BasicText("$count", Modifier.padding(start = 12.dp), pixel(12.sp, Ink.mid))
            }
        }
    }
}

/*
 * Lays out a ranked list of songs with play counts under a heading. The top entry gets a large
 * cover, album title and an artist-and-count line, and at most four more follow as small cover
 * tiles, each passing the caller's open callback to opens.
 */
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

/*
 * Picks a label for the busiest part of the day from hourly listening totals, and writes a clock
 * hour in words.
 */
/** Finds the listening period with the most hours. */
private fun listener(hours: List<Long>): String {
    // Each hour from 0 to 23 falls in exactly one period, and the night period wraps past
    // midnight.
    val periods = listOf(
        "MORNINGS, MOSTLY" to listOf(5, 6, 7, 8, 9, 10, 11),
        "AFTERNOONS, MOSTLY" to listOf(12, 13, 14, 15, 16),
        "EVENINGS, MOSTLY" to listOf(17, 18, 19, 20, 21),
        "A NIGHT LISTENER" to listOf(22, 23, 0, 1, 2, 3, 4),
    )
    // On a tie, maxBy keeps the earlier-listed period.
    return periods.maxBy { (_, form) -> hours.listenerSum(*form.toIntArray()) }.first
}

/**
 * Hours 13 to 23 drop by twelve, so 13 gives "1 pm".
 */
private fun hourSaid(h: Int) =
    when (h) {
        0 -> "midnight"
        12 -> "noon"
        in 1..11 -> "$h am"
        else -> "${h - 12} pm"
    }

/*
 * Draws the "when you listen" card for a year: a headline and peak hour, then one column of
 * stacked squares per entry in `y.hours`, all tinted from the top song's cover. The column heights
 * share one animation value. `grow` goes from 0 to 1 after a short delay, so every column rises
 * together. The busiest hour is drawn in the cover's accent colour.
 */
@Composable
private fun Hours(y: Year, modifier: Modifier) {
    val cover = rememberCover(y.songs.firstOrNull()?.first?.song(), 320)
    val accent = cover?.accent ?: Ink.ink
    // Coercing to at least 1 keeps the division below from dividing by zero, and an empty hours
    // list also yields 1.
    val most = y.hours.maxOrNull()?.coerceAtLeast(1L) ?: 1L
    // When several hours tie for the maximum, the earliest one is the peak.
    val peak = y.hours.indexOf(y.hours.maxOrNull() ?: 0L)
    val grow = remember { Animatable(0f) }
    // Keyed on Unit, the rise runs once, when the card enters composition. It waits 300 ms, then
    // animates for 900 ms.
    LaunchedEffect(Unit) {
        delay(300L)
        grow.animateTo(1f, tween(900, easing = Motion.expo))
    }
    Column(modifier) {
        Head("WHEN YOU LISTEN")
        Spacer(Modifier.height(16.dp))
        BasicText(listener(y.hours), style = headline(48.sp).copy(lineHeight = 48.sp))
        BasicText("most at " + hourSaid(peak), Modifier.padding(top = 8.dp), style = pixel(12.sp, Ink.mid))
        Spacer(Modifier.height(28.dp))
        val cells = 12
        Row(Modifier.fillMaxWidth().height(240.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Bottom) {
            // Example: with most = 40, m = 10 and grow = 1, 10 / 40 × 12 rounds to 3 squares. At
            // grow = 0.1 it rounds to 0, which is lifted to 1 because m > 0.
            y.hours.forEachIndexed { h, m ->
                // Stacked squares per hour, scaled to the busiest hour; any listening shows at least one
                val lit = Math.round(m.toFloat() / most * cells * grow.value).let { if (m > 0L) it.coerceAtLeast(1) else 0 }
                Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.Bottom)) {
                    repeat(lit) {
                        Box(Modifier.fillMaxWidth().aspectRatio(1f).background(if (h == peak) accent else Ink.mid))
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth()) {
            // Each label takes an equal quarter of the width, and its text sits at the left of its
            // slot.
            listOf("12 am", "6 am", "noon", "6 pm").forEach {
                BasicText(it, Modifier.weight(1f), style = pixel(12.sp, Ink.mid))
            }
        }
    }
}

/*
 * Renders a year's "how it sounded" panel: the year's listens are reduced to hi-res, lossless and
 * lossy shares, shown as a counted-up lossless percentage, a single weighted bar and one fading
 * legend row per format. The same colour is used for each format in the bar and in its legend row,
 * so the rows act as the bar's key. Animations are staged: the figure counts for 1200 ms, and the
 * legend rows fade in after that, one by one.
 */
/**
 * How it sounded: what share of the year's listening was hi-res, lossless or
 * lossy, drawn as one bar with a line of words for each format.
 */
@Composable
private fun Sounded(y: Year, modifier: Modifier) {
    // Keyed on y, so the shares are recomputed only when a different year is passed in.
    val sound = remember(y) { soundOf(y.listens) }
    val first = y.records.firstOrNull()?.first
    val song = first?.song()
    val cover = rememberCover(song, 320)
    // The accent comes from the cover of the year's first record, and falls back to Ink.ink when
    // there is no cover, including when records is empty.
    val accent = cover?.accent ?: Ink.ink

    Column(
        modifier,
        verticalArrangement = Arrangement.Top,
    ) {
        Head("HOW IT SOUNDED")
        Spacer(Modifier.height(16.dp))
        // No listen had a format that could be placed.
        if (sound == null) {
            BasicText("nothing heard that ink music knows the format of", style = pixel(12.sp, Ink.mid))
        } else {
            // Hi-res counts as lossless here, so hiRes 0.2 and lossless 0.5 give a target of 70.
            val lossless = sound.hiRes + sound.lossless
            val counted = remember { Animatable(0f) }
            LaunchedEffect(Unit) {
                // Count up to the figure rather than showing it at once.
                counted.animateTo(
                    lossless * 100,
                    tween(1200, easing = Motion.expo))
            }
            // toInt truncates, so 69.9 is shown as 69 while the count is running.
            BasicText("${counted.value.toInt()}%", style = headline(120.sp).copy(lineHeight = 120.sp))
            BasicText("of it lossless", style = pixel(14.sp, Ink.mid))
            Spacer(Modifier.height(28.dp))
            Row(
                Modifier.fillMaxWidth().height(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Compose rejects a weight that is not positive, so a format with a zero share
                // gets no segment at all.
                if (sound.hiRes > 0) Box(Modifier.weight(sound.hiRes).fillMaxHeight().background(accent))
                if (sound.lossless > 0) Box(Modifier.weight(sound.lossless).fillMaxHeight().background(accent.copy(alpha = 0.55f)))
                if (sound.lossy > 0) Box(Modifier.weight(sound.lossy).fillMaxHeight().background(Ink.dim))
            }
            Spacer(Modifier.height(18.dp))
            @Composable
            fun part(i: Int, color: Color, word: String, share: Float, said: String) {
                // Returning early skips the remember and LaunchedEffect calls, so a zero-share
                // format never fades in.
                if (share <= 0f) return
                val fade = remember { Animatable(0f) }
                // Each row's delay grows by 220 ms: row 1 starts at 1320 ms, row 2 at 1540 ms and
                // row 3 at 1760 ms, all after the 1200 ms count.
                LaunchedEffect(Unit) { fade.animateTo(1f, tween(Motion.ENTER, delayMillis = 1100 + 220 * i)) }
                Row(Modifier.fillMaxWidth().alpha(fade.value)) {
                    Box(Modifier.size(10.dp).align(Alignment.CenterVertically).background(color))
                    Spacer(Modifier.width(12.dp))
                    BasicText("${(share * 100).toInt()}% $word", style = headline(16.sp))
                    Spacer(Modifier.width(12.dp))
                    // weight(1f) gives the note only the width left after the figure, so a long
                    // note is cut with an ellipsis.
                    BasicText(said, style = pixel(11.sp, Ink.mid),
                        maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                }
            }
            part(1, accent, "hi-res", sound.hiRes, "past cd: more bits, or more khz")
            part(2, accent.copy(alpha = 0.55f), "lossless", sound.lossless, "cd quality, as recorded")
            part(3, Ink.dim, "lossy", sound.lossy, "made smaller: streams, mp3s")
            Spacer(Modifier.height(24.dp))
            // An empty top leaves out both the heading and the format name.
            if (sound.top.isNotEmpty()) {
                BasicText("HEARD MOST AS", style = headline(16.sp, Ink.mid))
                BasicText(sound.top.uppercase(), style = headline(34.sp))
            }
        }
    }
}

/*
 * Top-level helpers for the Year screen. Record rows route taps to a caller-supplied page opener.
 * Listener totals add selected list entries. Each sounded-share row fades and slides into place,
 * driven by its row index.
 */
// This file holds one slice of the Year screen's top-level helpers: building
// clickable record rows, a listener-hours total, the sounded-share rows and
// their animated entry.

// Makes a record row open its album, but only when that album is in the library.
private fun Modifier.opens(
    open: (Page) -> Unit,
    s: Song,
): Modifier =
    if (Library.albums.value.any { it.id == s.albumId }) {
        // Passing indication = null means a tap opens the record page without any ripple or
        // highlight.
        clickable(interactionSource = MutableInteractionSource(), indication = null) {
            open(Page.Record(s.albumId))
        }
    } else {
        // The modifier chain is returned unchanged, so the row stays inert.
        this
    }

/**
 * Adds the entries at the given indices, for example listOf(5L, 7L, 9L).listenerSum(0, 2) is 14;
 * no indices gives 0, and an index outside the list throws.
 */
private fun List<Long>.listenerSum(vararg h: Int): Long {
    var t = 0L
    for (i in h) t += this[i]

    return t
}

@Composable
private fun soundedPart(
    i: Int,
    color: Color,
    word: String,
    share: Float,
    said: String,
) {
    Row(Modifier.padding(vertical = 5.dp).coming(i), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(10.dp).background(color))
        Spacer(Modifier.width(12.dp))
        BasicText(word, Modifier.width(110.dp), pixel(13.sp))
        // share is scaled by 100 and rounded, so 0.256f shows as "26%".
        BasicText("${Math.round(share * 100)}%", Modifier.width(56.dp), pixel(13.sp))
        BasicText(said, style = pixel(12.sp, Ink.mid))
    }
}
