/*
 * Shows one issue of a weekly song list, reading issues from the Weekly state flow and starting a
 * load once when first composed. It shows the chosen issue, or the first issue when none is
 * chosen, with blocked songs filtered out, laid out by WeeklyPage; tapping a song plays the week
 * from it. RADIO_KINDS links each radio kind to the genre tags that lead to it.
 */
package app.ink.music

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.key
import androidx.compose.foundation.clickable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.Locale
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.ui.platform.LocalDensity

// radio kinds: id, title, description and the genre tags that lead to each one
private val RADIO_KINDS = listOf(
    RadioKind("djs", "REAL DJS", "public music stations: new indie, picked by people",
        setOf("indie", "americana", "rock", "college", "alternative", "local", "texas")),
    RadioKind("free", "FREEFORM", "community and underground stations, anything at all",
        setOf("eclectic", "freeform", "community", "underground")),
    RadioKind("club", "THE CLUB", "house, techno, italo, drum and bass, live from the booth",
        setOf("electronic", "club", "italo", "drum and bass")),
    RadioKind("world", "JAZZ, SOUL AND THE WORLD", "from paris, accra, bethlehem and london",
        setOf("jazz", "soul", "world")),
    RadioKind("out", "OUT THERE", "ambient, experimental, sound art",
        setOf("experimental", "ambient", "art")),
)

@Composable
fun InkWeekly() {
    val weeksState = Weekly.weeks.collectAsState()
    val weeks by weeksState
    LaunchedEffect(Unit) { Weekly.load() }
    val chosen = remember { mutableStateOf<Weekly.Week?>(null) }
    // Falls back to the first issue when nothing is chosen or the chosen week is not in the list.
    val w = weeks.firstOrNull { it.week == chosen.value?.week } ?: weeks.firstOrNull()
    // With no issues yet, a placeholder section is drawn and composition stops here; a later
    // emission from the flow recomposes.
    if (w == null) { Section("INK WEEKLY", "reading this week's"); return }
    // the issue with blocked songs left out
    val shown = unblocked(w.songs) { it.artist to it.title }
    // Keyed on both values, so the copy is rebuilt only when the issue or its filtered songs
    // change.
    val shownIssue = remember(w, shown) { w.copy(songs = shown) }
    // The badge appears when the shown issue is the first one in the list.
    val latest = w.week == weeks.firstOrNull()?.week
    BoxWithConstraints(Modifier.fillMaxWidth()) { WeeklyPage(shownIssue, latest, chosen, weeksState) }
}

// The songs whose (artist, title) no block hides.
private fun <T> unblocked(xs: List<T>, who: (T) -> Pair<String, String>): List<T> =
    xs.filterNot { val (artist, title) = who(it); Blocked.hides(title, artist) }

/*
 * Renders one week of the weekly mix as a Compose column: a heading row, the uppercased title, an
 * optional note, a wrapping row of the week's words (play, shuffle, mix, copy link), then a song
 * count with total minutes. The caller says whether this week is the latest and supplies onLatest
 * to jump back to it.
 */
// Lays out a week's heading, title, note, words and song summary.
@Composable private fun WeekWords(w: Weekly.Week, latest: Boolean, big: Boolean, onLatest: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        BasicText(w.heading.uppercase(), style = headline(18.sp))
        Spacer(Modifier.width(14.dp))
        // Empty parts are dropped before joining, so a missing day or the absent latest marker
        // leaves no stray separator.
        BasicText(listOf("vol ${w.week}", Weekly.day(w.date), if (latest) "this week" else "")
            .filter { it.isNotEmpty() }.joinToString("  ·  "), style = pixel(12.sp, Ink.mid))
        // Only older weeks get a link back to the latest one.
        if (!latest) { Spacer(Modifier.width(18.dp)); Word("this week's", style = pixel(12.sp), touch = 6.dp, onClick = onLatest) }
    }
    Spacer(Modifier.height(10.dp))
    BasicText(w.title.uppercase(),
        style = headline(if (big) 64.sp else 48.sp).copy(lineHeight = if (big) 62.sp else 46.sp),
        overflow = TextOverflow.Ellipsis, maxLines = 3)
    if (w.note.isNotEmpty()) {
        Spacer(Modifier.height(14.dp))
        BasicText(w.note.lowercase(),
            style = pixel(14.sp, Ink.ink.copy(alpha = 0.75f)).copy(lineHeight = 23.sp),
            modifier = Modifier.widthIn(max = READ), maxLines = 5, overflow = TextOverflow.Ellipsis)
    }
    Spacer(Modifier.height(20.dp))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(28.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        itemVerticalAlignment = Alignment.CenterVertically) {
        WeekWords(w)
    }
    // Durations are summed in milliseconds and integer-divided, so 3,700,000 ms shows as 61 min.
    BasicText("${w.songs.size} songs  ·  ${w.songs.sumOf { it.duration } / 60_000} min",
        modifier = Modifier.padding(top = 6.dp),
        style = pixel(12.sp, Ink.mid))
    MixProgress("ink weekly")
}

/*
 * Renders a radio section with a row of genre-family chips above a shelf of curated stations,
 * filtered by the chosen chip and ordered by star. One state holds the selected key: the chips
 * receive it and the filter reads it, so a change recomputes the list and rebuilds the shelf.
 */
@Composable
fun InkRadio(air: List<Curation.Aired>) {
    // Selected kind key; null shows every curated station.
    val kindState = remember { mutableStateOf<String?>(null) }
    val kind by kindState
    /**
     * Recomputed only when kind changes, with the highest star first.
     */
    val stations = remember(kind) {
        Stations.curated()
            .filter { kind == null || kindOf(it) == kind }
            .sortedByDescending { it.star }
    }
    Column {
        Section("INK RADIO", "the stations we keep: real djs, picked by people")
        Shelf(modifier = Modifier.padding(bottom = 14.dp)) {
            // The chips receive the state itself so they can change the selection.
            inkRadioItems(kindState)
        }
        // Rebuild the station shelf whenever the selected kind changes.
        key(kind) {
            Shelf {
                inkRadioItems(stations, air)
            }
        }
    }
}

private fun kindOf(c: Stations.Curated): String {
    // "Synthwave, Ambient" becomes "synthwave", which gives electronic, and later genres are
    // ignored.
    val first = c.genre.split(",").first().trim().lowercase()
    // A genre in no family yields "free".
    return RADIO_KINDS.firstOrNull { first in it.genres }?.key ?: "free"
}

/*
 * Compose UI for a curated station tile and for weekly cover art. StationTile wraps a song tile
 * and its caption in a menu, sending plain clicks to onClick and info taps to a peek of the song.
 * WeekCover chooses between Tape and Mosaic, and both draw on black inside BoxWithConstraints.
 */
/** A curated station's tile, with a menu to play it or copy its song's title. */
@Composable
internal fun StationTile(c: Stations.Curated, aired: Curation.Aired?, onClick: () -> Unit) {
    // Keyed on onClick and c, so the menu list is rebuilt only when either changes; it holds one
    // group with two entries.
    val menu = remember(onClick, c) {
        { listOf(listOf("play" to onClick, "copy name" to { copyText(c.song.title) })) }
    }
    WithMenu(menu) { stationTileContent(c, onClick, aired) }
}

/** One week's cover: a tape for a tape week, otherwise a mosaic of its songs. */
@Composable
fun WeekCover(w: Weekly.Week, modifier: Modifier) = if (w.tape) Tape(w, modifier) else Mosaic(w.songs, modifier)

/**
 * Draws a tape week on black.
 */
@Composable
fun Tape(w: Weekly.Week, modifier: Modifier) = BoxWithConstraints(modifier.background(Color.Black)) {
    // The constraints scope is passed along so tapeContent can size itself to the space it gets.
    TapeContent(w)
}

/** The songs as a grid of tiles on a black background. */
@Composable
fun Mosaic(songs: List<Song>, modifier: Modifier) = BoxWithConstraints(modifier.background(Color.Black)) {
    MosaicCells(songs)
}

/*
 * Builds the page for one week, taking its width from the surrounding BoxWithConstraints so it can
 * choose a side-by-side or stacked header and one to three song columns. The shared chosen state
 * is cleared from the words block and handed to the shelf, which links this page to the week being
 * picked. A tapped song sends the whole week's list and that song's index to Player.
 */
/** The body of one week: its cover and words, the marquee of artists, the songs laid out in
 *  columns, then the shelf of the other volumes. */
@Composable
private fun BoxWithConstraintsScope.WeeklyPage(
    w: Weekly.Week,
    latest: Boolean,
    chosen: MutableState<Weekly.Week?>,
    weeks: State<List<Weekly.Week>>,
) {
    val room = maxWidth
    // The cover takes 36% of the width but never more than 360dp; at 900dp that is 324dp. The side
    // value is only used on a wide page, since a narrow cover fills the full width.
    val side = minOf(room * 0.36f, 360.dp)
    val wide = room >= 820.dp

    Column {
        Row(verticalAlignment = Alignment.Bottom) {
            Box(Modifier.size(if (wide) side else room)) {
                WeekCover(w, Modifier.fillMaxSize())
            }
            // On a wide page the words sit beside the cover.
            if (wide) {
                Spacer(Modifier.width(40.dp))
                Column(Modifier.weight(1f)) {
                    WeekWords(w, latest, true, { chosen.value = null })
                }
            }
        }
        // On a narrow page the words go under the cover.
        if (!wide) {
            Spacer(Modifier.height(18.dp))
            WeekWords(w, latest, false, { chosen.value = null })
        }
        Spacer(Modifier.height(26.dp))

        // The lead artist of each song, once each.
        val names = remember(w) {
            w.songs.map { it.artist.substringBefore(",").trim() }.distinct().joinToString("  ·  ")
        }
        Marquee(names, Marquees.on.collectAsState().value, Modifier.fillMaxWidth(), 60.sp)
        Spacer(Modifier.height(22.dp))

        // A page 1100dp or wider gets three columns, 820dp to 1099dp gets two, and anything
        // narrower gets one.
        val across = if (room >= 1100.dp) 3 else if (wide) 2 else 1
        // Ceiling division, so every song fits: 10 songs across 3 columns gives per = 4 and chunks
        // of 4, 4 and 2.
        val per = (w.songs.size + across - 1) / across
        Row(horizontalArrangement = Arrangement.spacedBy(36.dp)) {
            // With no songs per is 0, and chunked rejects a size below 1, so it is raised to 1.
            w.songs.chunked(per.coerceAtLeast(1)).forEachIndexed { c, col ->
                Column(Modifier.weight(1f)) {
                    col.forEachIndexed { r, s ->
                        // The song's place in the whole week, counting down each column in turn.
                        val n = c * per + r
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            BasicText(
                                (n + 1).toString().padStart(2, '0'),
                                Modifier.width(40.dp),
                                headline(20.sp, Ink.mid),
                            )
                            CoverOf(s, s.album.ifEmpty { s.title }, Modifier.size(44.dp), 120)
                            Spacer(Modifier.width(12.dp))
                            Box(Modifier.weight(1f)) {
                                // The index n matches the song's position in w.songs because the
                                // chunks keep list order. With per = 4, the third song of the
                                // second column has n = 6 and shows as 07.
                                SongRow(s, subtitle = s.artist.lowercase(Locale.ROOT)) { Player.play(w.songs, n) }
                            }
                        }
                    }
                }
            }
            // Fill the unused columns so the used ones keep their width.
            repeat(across - w.songs.chunked(per.coerceAtLeast(1)).size) {
                Spacer(Modifier.weight(1f))
            }
        }

        // Weeks are matched by their week field. If only this week is loaded, the label and shelf
        // are left out.
        val before = weeks.value.filter { it.week != w.week }
        if (before.isNotEmpty()) {
            Spacer(Modifier.height(26.dp))
            Label(if (latest) "the volumes before" else "every volume")
            Shelf(gap = 16.dp) { items(before.size, key = { before[it].week }) { WeekItem(before, chosen, it) } }
        }
    }
}

/*
 * Builds word-style controls for the ink music screen: a flat row of actions for one weekly
 * playlist, and a lazy list of radio kind filters. The week row passes the week's songs to Player
 * and copies a link from a coroutine. The radio filter reads and writes one shared nullable kind
 * state, where null means every kind.
 */
/** The week as a line to read flat — play it, mix it, send it. */
@Composable
private fun FlowRowScope.WeekWords(w: Weekly.Week) {
    // Plays the songs in their stored order, while the next word plays a shuffled copy instead.
    Word("PLAY THE WEEK", headline(24.sp), touch = 8.dp, onClick = { Player.play(w.songs) })
    Word("shuffle", pixel(14.sp, Ink.mid), touch = 8.dp, onClick = { Player.play(w.songs.shuffled()) })
    MixWord("ink weekly", w.songs)
    // The scope belongs to this composable, so a copy still running is cancelled when the row
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Reset the copied state whenever a different week is shown.
    val copiedState = remember(w.week) { mutableStateOf(false) }
    val copied by copiedState
    // The label changes once copyLink calls the magic callback, and stays changed until a
    // different week is shown.
    Word(
        if (copied) "link copied" else "copy link", pixel(14.sp, Ink.mid), touch = 8.dp,
        onClick = { scope.launch { copyWeekLink(w, copiedState) } },
    )
}

/** The radio kind filter words: "all" and one per radio kind. */
private fun LazyListScope.inkRadioItems(kind: MutableState<String?>) {
    // "all" is highlighted only when no kind is selected, and tapping it clears the filter.
    item { Word("all", pixel(13.sp, if (kind.value == null) Ink.ink else Ink.dim), touch = 8.dp,
            onClick = { kind.value = null }) }
    // Items are keyed by kind key so they keep their identity across recomposition, which means
    // each key must be unique.
    items(RADIO_KINDS, key = { it.key }) { rk ->
        val active = kind.value == rk.key
        // Tapping the active kind sets the state back to null, so tapping the same kind twice
        // returns to "all".
        Word(rk.name.lowercase(), pixel(13.sp, if (active) Ink.ink else Ink.dim),
            onClick = { kind.value = if (active) null else rk.key })
    }
}

/*
 * Shows curated stations as a lazy list of fixed-width tiles, each with a square cover, a city
 * line and a second line of text. Each tile reads the shared player state and treats itself as
 * current when the loaded song id matches its station's song id. The second line shows the aired
 * slot when one is given and the station's own line otherwise.
 */
// The lazy station list and the tile content that draws a station's cover and its now-playing lines.
private fun LazyListScope.inkRadioItems(
    stations: List<Stations.Curated>,
    air: List<Curation.Aired>
) {
    // Compose requires keys to be unique within the list, so inkRadioKey must never give two
    // stations the same key.
    items(stations, key = { inkRadioKey(it) }) { inkRadioItem(it, stations, air) }
}

// A station's key in the list: its song's id.
private fun inkRadioKey(c: Stations.Curated): Any = c.song.id

// A station's tile with what it airs now; a tap plays it and the stations after it.
@Composable
private fun inkRadioItem(c: Stations.Curated, stations: List<Stations.Curated>, air: List<Curation.Aired>) =
    StationTile(c, air.firstOrNull { it.station == c.song.id }, remember(stations, c) { InkRadioPlayAction(stations, c) })

@Composable
private fun stationTileContent(
    c: Stations.Curated,
    onClick: () -> Unit,
    slot: Curation.Aired?
) {
    // Recomposes the tile on every player emission; a null value means nothing is loaded, so on is
    // false.
    val now by Player.now.collectAsState()
    val on = now?.song?.id == c.song.id
    // Remembered so clicks keep one interaction source across recompositions; the null indication
    // shows no ripple.
    val src = remember { MutableInteractionSource() }
    // The cover fills this 200dp width at a 1:1 ratio, so it is 200 by 200dp.
    Column(
        Modifier
            .width(200.dp)
            .clickable(src, null, onClick = felt(onClick = onClick)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The cover only animates when this station is the one loaded and it is actually playing.
        StationCover(c.song, Modifier.fillMaxWidth().aspectRatio(1f), on && now?.playing == true)
        Spacer(Modifier.height(8.dp))
        // With city "Lagos" and on true this reads "on now · lagos" in Ink.ink; a paused current
        // station still gets the prefix.
        BasicText(
            text = (if (on) "on now · " else "") + c.city.lowercase(),
            style = pixel(12.sp, if (on) Ink.ink else Ink.mid),
            maxLines = 1, overflow = TextOverflow.Ellipsis
        )
        Spacer(Modifier.height(2.dp))
        // With slot title "Blue" and artist "Kay" this reads "playing blue by kay", ellipsized
        // after two lines.
        if (slot != null) BasicText(
            text = ("playing ${slot.title} by ${slot.artist}").lowercase(),
            style = pixel(12.sp, Ink.dim),
            maxLines = 2, overflow = TextOverflow.Ellipsis
        ) else BasicText(
            text = c.line.lowercase(),
            style = pixel(12.sp, Ink.dim),
            maxLines = 2, overflow = TextOverflow.Ellipsis
        )
    }
}

/*
 * Fills a square tape area with a 5x5 grid of dithered song covers, then lays a black band over it
 * with the week's title and up to two side labels. Both parts size themselves from the available
 * width, so the layout scales with the tape.
 */
/*
 * Part of the InkPlace screen's code: the tape content laid out inside a
 * BoxWithConstraints. It draws the week's distinct song covers in a grid,
 * then the title and, when present, the side labels.
 */
@Composable
private fun BoxWithConstraintsScope.TapeContent(week: Weekly.Week) {
    val side = maxWidth

    // Each cell is a fifth of the width, and cellPx gives Dithered that size in whole pixels.
    val cell = side / 5
    val cellPx = with(LocalDensity.current) { cell.roundToPx() }

    // Songs with the same art count once, or the same albumId when art is null. The list is
    // recomputed only when week.songs changes.
    val distinctSongs = remember(week.songs) { week.songs.distinctBy { it.art ?: it.albumId } }
    // Skipping the grid when the list is empty keeps the modulo below from dividing by zero.
    if (distinctSongs.isNotEmpty()) {
        Column {
            for (row in 0 until 5) {
                Row {
                    for (col in 0 until 5) {
                        // Rows map to indices 0–4, 5–9, 0–4 again, 10–14 and 15–19. For example,
                        // with 3 distinct songs, row 1 col 0 gives 5 % 3 = 2.
                        val ring = when (row) { 2 -> col; 0 -> row * 5 + col; 1 -> row * 5 + col; else -> (row - 1) * 5 + col }
                        val song = distinctSongs[ring % distinctSongs.size]
                        Dithered(song, Modifier.size(cell), cellPx)
                    }
                }
            }
        }
    }

    // Title size follows the tape width in dp, independent of the font scale.
    val scale = LocalDensity.current.run { 1.dp.toSp().value }
// On a 300dp tape the title is 45dp tall, with a line height of 86% of that.
val titleSize = (side.value * 0.150f * scale).sp

    // This band is declared after the grid, so it draws on top of the covers, centred in the box.
    Column(
        Modifier
            .align(Alignment.Center)
            .fillMaxWidth()
            .background(Ink.black)
            .padding(horizontal = side * 0.05f, vertical = side * 0.032f),
    ) {
        // With softWrap off, a second line appears only when the title itself contains a newline.
        BasicText(week.title.uppercase(), style = headline(titleSize).copy(lineHeight = titleSize * 0.86f), maxLines = 2, overflow = TextOverflow.Ellipsis, softWrap = false)
        if (week.sides.isNotEmpty()) {
            Row(Modifier.fillMaxWidth().padding(top = side * 0.024f), horizontalArrangement = Arrangement.SpaceBetween) {
                // SpaceBetween puts the first label at the left edge and the second at the right.
                week.sides.take(2).forEach { BasicText(it.lowercase(), style = pixel(12.sp, Ink.mid), maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false) }
            }
        }
    }
}

/*
 * Lays out song covers as a square two-by-two mosaic inside a constrained box.
 */
// Up to four distinct covers in a two-by-two grid sized from half the available width;
// missing cells are filled with spacers.
@Composable
private fun BoxWithConstraintsScope.MosaicCells(songs: List<Song>) {
  // Each cell is half the width in Dp; the rounded pixel size also goes to Covered, so a 300dp
  // width at density 2 gives 150dp and 300px.
  val c = maxWidth / 2; val px = with(LocalDensity.current) { c.roundToPx() }
  // Songs with no art are keyed by albumId, so they collapse to one cell per album.
  val four = songs.distinctBy { it.art ?: it.albumId }.take(4)
  Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    repeat(2) { r -> Row(verticalAlignment = Alignment.Top) {
      // Cells fill in row-major order (index 2 * r + k), so three covers leave only the
      // bottom-right cell as a spacer.
      repeat(2) { k -> val s = four.getOrNull(2 * r + k)
        if (s == null) Spacer(Modifier.size(c)) else Covered(s, Modifier.size(c), px) }
    } }
  }
}
