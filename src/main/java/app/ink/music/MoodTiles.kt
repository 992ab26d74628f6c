/*
 * Renders a header above a shelf of mood tiles, each showing optional art looked up by mood name
 * in Moodboard's kept state. Clicking a tile stores that mood's name, which then replaces the
 * header subtitle.
 */
package app.ink.music

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.datetime.toJavaLocalDate
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.produceState
import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.TextUnit
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.widthIn
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.size
import androidx.compose.ui.graphics.GraphicsLayerScope

/**
 * The "RIGHT NOW" shelf: a section header followed by a row of mood tiles for the
 * current moment.
 */
@Composable
fun InkMoodsShelf() {
    // Keyed on Unit, so start runs once when the shelf enters composition, not on each
    // recomposition.
    androidx.compose.runtime.LaunchedEffect(Unit) { Moodboard.start() }
    // Recomposes whenever kept emits; a mood with no entry gets null art, so its tile shows only
    // its name.
    val kept by Moodboard.kept.collectAsState()
    val scope = rememberCoroutineScope()
    // Subtitle override; null falls back to the spoken mood summary.
    var said by remember { mutableStateOf<String?>(null) }
    androidx.compose.foundation.layout.Column(
        modifier = androidx.compose.ui.Modifier,
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
        horizontalAlignment = androidx.compose.ui.Alignment.Start,
    ) {
        Section("RIGHT NOW", said ?: "moods for ${Moods.said()}, then the rest")
        // Remembered without keys, so the tile list stays fixed for this composition's lifetime.
        val now = remember { InkMoods.now() }
        Shelf(verticalAlignment = Alignment.Bottom) {
            // Each click plays the mood and sets said to its name, overriding the subtitle until
            // another tile is clicked.
            items(now) { mood ->
                MoodTile(mood, kept[mood.key]?.art) { said = mood.name; scope.launch { Moodboard.play(mood) } }
            }
        }
    }
}

/** One mood tile, wrapped in a context menu whose only entry opens it. */
@Composable
fun MoodTile(m: InkMoods.Mood, art: String?, side: Dp = 170.dp, onClick: () -> Unit) {
    // The menu's items are data: groups of (label, action) pairs.
    val menu = remember(onClick) { { listOf(listOf("open" to onClick)) } }
    WithMenu(menu) {
        // The whole column runs the same handler as the menu's open entry; side sets its width,
        // 170.dp by default.
        moodTileContent(side, onClick, m, art)
    }
}

/*
 * Builds a composable festival row: one list is computed up front, the whole block vanishes when
 * it is empty, and each card reports its festival's lineup page through the callback.
 */
// Shelf of upcoming festivals; tapping one hands its lineup page to the caller.
@Composable
fun FestivalsShelf(open: (Page) -> Unit) {
    // remember keeps this list across recompositions instead of recomputing it.
    val soon = remember { Festivals.soon(Fests.all) }
    // Returning early also drops the section header, so no empty heading is shown.
    if (soon.isEmpty()) return
    Column {
        Section("FESTIVALS SOON", "who's playing, to know before you go")
        // Posters 250dp tall, at their 4 by 5 shape.
        Shelf(soon.size, 250.dp * 0.8f, gap = 16.dp) { each -> shelfItems(soon, open, each) }
    }
}

/*
 * Draws a clickable festival poster card and formats the festival's date range for its footer.
 * FestivalPoster stacks a header line, the uppercased name, up to six artists and a count of the
 * rest, then pins the text from dates() to the bottom edge.
 */
@Composable
fun FestivalPoster(f: Festivals.Festival, modifier: Modifier, onClick: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    // A 0.8 aspect ratio makes the card 4 wide by 5 tall, and a null indication means a tap shows
    // no ripple.
    Column(modifier.aspectRatio(0.8f).border(1.dp, Ink.line)
        .clickable(interactionSource = interaction, indication = null, onClick = felt(onClick = onClick)).padding(16.dp),
        verticalArrangement = Arrangement.Top) {
        BasicText("${f.when_()} · ${f.city}", style = pixel(12.sp, Ink.mid))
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

/*
 * Renders a festival's detail screen. It looks up the festival by name, then splits its artists
 * into headliners and the remaining bill. Listening history is collected as state, so the "you
 * play" line and both lineup sections update when that history changes. One scroll state drives
 * both feather and verticalScroll, so both see the same position.
 */
@Composable
fun FestivalPage(name: String, open: (Page) -> Unit, onClose: () -> Unit) {
    // The lookup reruns only when name changes. If no festival has that name, Close is shown and
    // the function returns early, so nothing below runs without a festival.
    val f = remember(name) { Fests.all.firstOrNull { it.name == name } } ?: run { Close(onClose); return }
    val scope = rememberCoroutineScope()
    val said = remember { mutableStateOf<String?>(null) }
    val heard = Listened.now.collectAsState()
    // This is keyed on both f and heard.value, so the filter reruns when listening data changes.
    // An artist counts only when most returns a value above zero for "a:" plus the lowercased
    // name, and null is treated as 0.0.
    val yours = remember(f, heard.value) {
        // Artists on the bill that show up in your listening.
        f.artists.filter { (heard.value.most("a:" + it.lowercase()) ?: 0.0) > 0.0 }
    }
    // The headliner count is every artist when there are three or fewer, three when there are nine
    // or more, and two otherwise. For example, five artists give two headliners and a bill of
    // three.
    val heads = f.artists.take(if (f.artists.size <= 3) f.artists.size else if (f.artists.size >= 9) 3 else 2)
    val bill = f.artists.drop(heads.size)
    var over = remember { mutableStateOf<String?>(null) }
    val scroll = rememberScrollState()
    Column(Modifier.fillMaxSize()) {
        Close(onClose)
        Column(
            Modifier.fillMaxSize().feather(scroll).verticalScroll(scroll)
                .padding(start = SIDE, top = 6.dp, end = SIDE, bottom = 56.dp)
        ) {
            BoxWithConstraints(Modifier.fillMaxWidth()) { FestivalHeader(f, scope, said) }

            if (yours.isNotEmpty()) {
                Spacer(Modifier.height(18.dp))
                val n = yours.size
                // "every one of them" appears only when every artist matched. At most five names
                // are listed, so seven matches show five names followed by " and more".
                BasicText(("you play ${if (n == f.artists.size) "every one of them" else "$n of them"}: " +
                    yours.take(5).joinToString(", ") + (if (n > 5) " and more" else "")).lowercase(), style = pixel(14.sp))
            }

            Spacer(Modifier.height(40.dp))
            Box(Modifier.fillMaxWidth().height(1.dp).background(Ink.line))
            Spacer(Modifier.height(28.dp))
            // Headliners.
            BoxWithConstraints(Modifier.fillMaxWidth()) { Headliners(heads, yours, open) }
            // The rest of the lineup.
            if (bill.isNotEmpty()) {
                // This section is skipped when every artist is a headliner, which happens with
                // three or fewer artists.
                Spacer(Modifier.height(48.dp))
                BasicText("THE BILL", style = headline(18.sp, Ink.mid))
                Spacer(Modifier.height(16.dp))
                festivalContent(bill, yours, open, over)
            }
        }
    }
}

/*
 * Builds an artist headline tile. The artist's info is collected as Compose state keyed by name,
 * and the picture shows a black placeholder, a photo-based cover or a name-drawn cover. A tap
 * opens the artist page, and the content is laid out within the tile's constraints.
 */
/** Collects the artist's info for [name]; null until the first value arrives. */
@Composable
private fun rememberArtist(name: String): ArtistInfo? = produceState<ArtistInfo?>(null, name) {
    // Since name is a produceState key, a new name cancels this collection and starts another, and
    // each emission replaces the shown value.
    Artists.of( name, "").collect { value = it }
}.value

/** The artist's picture: a black box while the info loads, the photo when there is one,
 *  otherwise a cover drawn from the name. */
@Composable
private fun ArtistPicture(name: String, info: ArtistInfo?, side: Dp) {
    when {
        info == null -> Box(Modifier.fillMaxSize().background(Ink.black))
        info.photo != null -> {
            // Keyed on the photo, so the song is rebuilt only when the photo changes, not on every
            // recomposition.
            val song = remember(info.photo) { faceSong(name, info.photo, photo = true) }
            CoverOf(song, name, Modifier.fillMaxSize(), px = 600)
        }
        else -> NameCover(name, side)
    }
}

/** A headline tile for one artist; tapping it opens the artist page. */
@Composable
private fun Headliner(name: String, played: Boolean, open: (Page) -> Unit, modifier: Modifier) {
    val info = rememberArtist(name)
    // Falls back to the given name and an empty id while the info is missing.
    val page = remember(open, info, name) {
        { open(Page.Artist(info?.name ?: name, info?.id ?: "")) }
    }
    // Passing the constraints scope lets the content read the tile's measured size.
    BoxWithConstraints(modifier) { headlinerContent(page, name, info, played) }
}

/*
 * Renders the animated bill names and the card shown for a chosen name. BillName fades
 * and slides each name in, staggered by its order, tints it while hovered or owned, and reports
 * hovering through onOver. WhoIs crossfades to the artist card (WhoIsContent) of the name it is
 * given.
 */
/** One clickable bill name. Fades in staggered by its order (35ms apart) and
 *  turns to ink while hovered or when it is yours; hovering reports through [onOver]. */
@Composable
private fun BillName(
    name: String,
    size: TextUnit,
    order: Int,
    yours: Boolean,
    onOver: () -> Unit,
    onClick: () -> Unit
) {
    // One interaction source feeds both hoverable and clickable, so the hover state and clicks
    // come from the same pointer interactions.
    val src = remember { MutableInteractionSource() }
    val over by src.collectIsHoveredAsState()
    // The effect restarts on every hover change but calls onOver only on entering, so leaving is
    // never reported and each re-entry reports again.
    LaunchedEffect(over) { if (over) onOver() }
    val shown = remember { Animatable(0f) }
    // Keyed on Unit, this runs once while the name stays composed; for order 4 it waits 140ms,
    // then animates for 260ms.
    LaunchedEffect(Unit) {
        delay(order * 35L)
        shown.animateTo(1f, tween(260, easing = Motion.expo))
    }
    val col by animateColorAsState(if (over || yours) Ink.ink else Ink.mid, tween(150), label = "bill")
    BasicText(
        name.uppercase(), style = headline(size, col).copy(lineHeight = size),
        modifier = Modifier.graphicsLayer {
            // At shown 0 the text is invisible and sits 10dp lower, and at 1 it is opaque and in
            // place; reading shown here keeps the motion in the draw layer.
            alpha = shown.value; translationY = (1f - shown.value) * 10.dp.toPx()
        }.hoverable(src).pointerHoverIcon(PointerIcon.Hand).clickable(
            interactionSource = src, indication = null, onClick = felt(onClick = onClick)
        )
    )
}

/** Crossfades between the artist cards of the names on the bill. */
@Composable
private fun WhoIs(name: String, open: (Page) -> Unit, modifier: Modifier = Modifier) {
    // Each new name fades the old card out while the new one fades in over 260ms.
    Crossfade(name, modifier, tween(260, easing = Motion.expo), label = "who") { n -> WhoIsContent(open, n) }
}

/*
 * Shows one upcoming festival as an uppercased date headline and a row of tappable words, followed
 * by any message from the last play attempt. Tapping PLAY THE LINEUP starts the festival's
 * playlist in the caller's coroutine scope. The result is reported through the caller-owned said
 * state, which the text at the bottom reads.
 */
@Composable
private fun FestivalSoon(
    wide: Boolean,
    f: Festivals.Festival,
    scope: CoroutineScope,
    said: MutableState<String?>,
) {
    // When wide is true, the block aligns to the end edge; otherwise it aligns to the start edge.
    Column(horizontalAlignment = if (wide) Alignment.End else Alignment.Start) {
        BasicText(f.when_().uppercase(), style = headline(44.sp))
        Spacer(Modifier.height(10.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The lineup and tickets words appear only for non-blank links, so the play word is
            // the only action always shown.
            if (f.link.isNotBlank()) Word("the lineup, announced", pixel(13.sp, Ink.mid), Modifier, 8.dp) { browse(f.link) }
            Word("PLAY THE LINEUP", headline(24.sp), Modifier, 8.dp) {
                scope.launch {
                    // Clearing the message first hides any earlier error while the request runs.
                    // Success keeps it null, and failure replaces it with the liveSaid text.
                    said.value = null
                    if (!Fests.play(f)) said.value = "none of the lineup could be found to play"
                }
            }
            if (f.tickets.isNotBlank()) Word("TICKETS", headline(24.sp, Ink.mid), Modifier, 8.dp) { browse(f.tickets) }
        }
        // Message left by the last play attempt, if any.
        said.value?.let { BasicText(it, Modifier.padding(top = 6.dp), style = pixel(12.sp, Ink.mid)) }
    }
}

/*
 * Draws one mood tile: a square box with optional cover art, the mood name in uppercase on a black
 * label at its bottom-left corner, and the mood's line of text underneath. The caller's side sets
 * both the tile width and the headline size.
 */
@Composable
private fun moodTileContent(side: Dp, onClick: () -> Unit, m: InkMoods.Mood, art: String?) {
    // Remembered so the same interaction source is kept across recompositions; with indication set
    // to null, the click shows no visual feedback.
    val source = remember { MutableInteractionSource() }
    Column(
        modifier = Modifier.width(side)
            .clickable(interactionSource = source, indication = null, onClick = felt(onClick = onClick)),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // aspectRatio(1f) makes the box as tall as the tile is wide, so the tile is a square plus
        // the text below it.
        Box(
            Modifier.fillMaxWidth().aspectRatio(1f),
            contentAlignment = Alignment.BottomStart,
        ) {
            // When art is null, the square stays empty behind the label.
            if (art != null) {
                // Keyed on art, so the song is rebuilt only when the art string changes.
                val song = remember(art) { faceSong("mood ${m.key}", art) }
                Covered(song, Modifier.fillMaxSize(), 340)
            }
            // Tiles wider than 200dp get a 30sp headline and narrower ones get 22sp. For example,
            // a side of 160dp gives 22sp.
            val on = side > 200.dp
            BasicText(
                text = m.name.uppercase(),
                modifier = Modifier.background(Ink.black)
                    .padding(start = 8.dp, end = 10.dp, top = 6.dp, bottom = 4.dp),
                style = headline(if (on) 30.sp else 22.sp),
                maxLines = 2,
            )
        }
        Spacer(Modifier.height(8.dp))
        // Like the name label, the mood line is capped at two lines.
        BasicText(
            text = m.line,
            style = pixel(12.sp, Ink.mid),
            maxLines = 2,
        )
    }
}

/** Upcoming festivals as shelf items, keyed by festival name. */
private fun androidx.compose.foundation.lazy.LazyListScope.shelfItems(soon: List<Festivals.Festival>,
    open: (Page) -> Unit, each: Dp) = items(soon.size, key = { soon[it].name }) { shelfItemContent(soon, each, open, it) }

/** One festival's poster at the shelf's width; a tap opens its lineup page. */
@Composable
private fun shelfItemContent(soon: List<Festivals.Festival>, each: Dp, open: (Page) -> Unit, i: Int) =
    FestivalPoster(soon[i], Modifier.width(each)) { open(Page.Festival(soon[i].name)) }

/*
 * Composables that lay out a festival screen: a header that switches size and layout at a 900dp
 * width. The header needs a BoxWithConstraintsScope receiver so it can read maxWidth, and it
 * passes scope and said straight through to Soon. A stroked two-diamond glyph is declared at the
 * end.
 */
// ── UI: header + the shortlist ──────────────────────────────────────────────

/** Festival header: facts line and big name; the "soon" block sits beside it when wide, below it otherwise. */
@Composable
private fun BoxWithConstraintsScope.FestivalHeader(
    f: Festivals.Festival,
    scope: CoroutineScope,
    said: MutableState<String?>,
) {
    // For example, at 1000dp the name is set at 96sp and Soon sits in the row; at 600dp the name
    // is 64sp and Soon drops below after an 18dp gap.
    val wide = maxWidth >= 900.dp
    val big = if (wide) 96.sp else 64.sp
    Column {
        Row(verticalAlignment = Alignment.Bottom) {
            // The weight makes the text column take whatever width is left in the row, so Soon
            // keeps its natural width beside it.
            Column(Modifier.weight(1f)) {
                BasicText(
                    text = "${f.city} \u00b7 ${dates(f)} \u00b7 ${f.artists.size} artists".lowercase(),
                    style = pixel(13.sp, Ink.mid),
                )
                Spacer(Modifier.height(8.dp))
                BasicText(
                    text = f.name.uppercase(),
                    style = headline(big).copy(lineHeight = big * 0.95f),
                )
            }
            // Only one of the two Soon calls ever runs, because this condition and the one below
            // are opposites.
            if (wide) {
                Spacer(Modifier.width(40.dp))
                FestivalSoon(wide, f, scope, said)
            }
        }
        if (!wide) {
            Spacer(Modifier.height(18.dp))
            FestivalSoon(wide, f, scope, said)
        }
    }
}

/**
 * Two closed diamonds on a 24-unit view box, the outer with corners at 3 and 21 and the inner at 7
 * and 17. The transparent fill with a 1.9dp stroke leaves only the outlines visible.
 */
private val MarksGlyph = Glyph(
    viewBoxSize = 24f,
    fill = Color.Transparent,
    strokeWidthDp = 1.9f,
    paths = listOf(
        xmlPath {
            moveTo(12f, 3f)
            lineTo(21f, 12f)
            lineTo(12f, 21f)
            lineTo(3f, 12f)
            close()
        },
        xmlPath {
            moveTo(12f, 7f)
            lineTo(17f, 12f)
            lineTo(12f, 17f)
            lineTo(7f, 12f)
            close()
        },
    ),
)

/*
 * Lays out festival artist names: a set of headliners that sits side by side only when each gets
 * enough width, and a flowing bill whose text size falls with position, each name marked when it
 * appears in yours and wired to report hover through shared state and to open that artist's page.
 */
// The festival page's headline layout, which picks a row or a column from the available width,
// and the flowing list of bill names.

@Composable
private fun BoxWithConstraintsScope.Headliners(
    artists: List<String>,
    yours: List<String>,
    open: (Page) -> Unit,
) {
    // With no artists, the gap term is held at zero and the divisor at one, so each equals
    // maxWidth and nothing divides by zero.
    val columns = artists.size
    // Width each headliner would get side by side, after the gaps between them.
    val each = (maxWidth - 36.dp * (columns - 1).coerceAtLeast(0)) / columns.coerceAtLeast(1)
    // At 1000dp, two artists get (1000 - 36) / 2 = 482dp and sit in a row, while three get about
    // 309dp and stack.
    if (each >= 460.dp) {
        Row(horizontalArrangement = Arrangement.spacedBy(36.dp)) {
            artists.forEach {
                // Equal weights split the row evenly, matching the width computed above.
                Headliner(it, it in yours, open, Modifier.weight(1f))
            }
        }
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(32.dp)) {
            artists.forEach { Headliner(it, it in yours, open, Modifier.fillMaxWidth()) }
        }
    }
}


/**
 * Text size tiers by index: indices 0 to 3 get 52sp, 4 to 9 get 36sp, and the rest 24sp.
 */
@Composable
private fun FlowRowScope.Bill(
    artists: List<String>,
    yours: List<String>,
    open: (Page) -> Unit,
    over: MutableState<String?>,
) = artists.forEachIndexed { i, name ->
    val size = if (i < 4) 52.sp else if (i < 10) 36.sp else 24.sp
    val played = name in yours
    // Remembered so the callbacks stay stable across recompositions.
    val onOver = remember(name) { { over.value = name } }
    // Keying on open as well as name means a new open callback replaces the cached lambda.
    val onGo = remember(open, name) { { open(Page.Artist(name)) } }
    BillName(name, size, i, played, onOver, onGo)
}

/*
 * Lays out the festival view as a row: tiles from festivalRows on the left and, in wide boxes, a
 * WhoIs panel on the right. The over state is handed to the tiles and read here, so the name it
 * holds picks the panel's entry.
 */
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
            Bill(bill, yours, open, over)
        }
        if (beside) {
            Spacer(Modifier.width(36.dp))
            // Falls back to the first name on the bill when nothing is picked.
            val shown = over.value ?: bill.first()
            WhoIs(shown, open, modifier = Modifier.width(260.dp))
        }
    }
}

/*
 * Lays out a headliner block: a square, tappable artist picture sized from the available width,
 * beside a column with the name, an optional audience line, an optional pull quote and the
 * actions. The page callback is shared by the picture tap and the "their page" word. A
 * graphics-layer helper fades and slides a bill name in as an Animatable runs from 0 to 1.
 */
/** Headliner's body: the picture beside the name, the audience, a pull quote and the two actions. */
@Composable
private fun BoxWithConstraintsScope.headlinerContent(page: () -> Unit, name: String, info: ArtistInfo?, played: Boolean) {
    // Picture side: just under half the width, capped at 300dp
    val side = minOf(maxWidth * 0.48f, 300.dp)
    Row(verticalAlignment = Alignment.Bottom) {
        // At 400dp wide the picture is 192dp square; from 625dp wide upward the 300dp cap takes
        // over.
        Box(
            Modifier.size(side).clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = felt(onClick = page),
            ),
        ) {
            ArtistPicture(name, info, side)
        }
        Spacer(Modifier.width(20.dp))
        // Weight 1 gives the text column whatever width the picture and spacer leave.
        Column(Modifier.weight(1f)) {
            if (played) BasicText("you play them", style = pixel(12.sp))
            WholeWords(name.uppercase(), headline(36.sp).copy(lineHeight = 36.sp), 3)
            info?.audience?.takeIf { it.isNotEmpty() }?.let {
                // Lowercasing first lets the replace match "Monthly Audience" in any case, so "12K
                // Monthly Audience" becomes "12k a month".
                BasicText(it.lowercase().replace("monthly audience", "a month"), style = pixel(12.sp, Ink.mid))
            }
            // Keyed on about, so the pull quote is recomputed only when that text changes; quote
            // is null whenever info is null.
            val quote = info?.let { remember(it.about) { Artists.pullQuote(it.about).first } }
            if (quote != null) {
                Spacer(Modifier.height(10.dp))
                BasicText(
                    quote.lowercase(),
                    style = pixel(13.sp, Ink.ink.copy(alpha = 0.75f)).copy(lineHeight = 20.sp),
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(22.dp), verticalAlignment = Alignment.Top) {
                // The play action shows only when a non-empty top list exists.
                info?.top?.takeIf { it.isNotEmpty() }?.let { top ->
                    Word("play", pixel(14.sp), touch = 8.dp) { Player.play(top) }
                }
                Word("their page", pixel(14.sp, Ink.mid), touch = 8.dp, onClick = page)
            }
        }
    }
}

/**
 * Runs inside a graphics layer, whose density lets toPx convert the drift.
 */
private fun GraphicsLayerScope.billNameLayer(shown: Animatable<Float, AnimationVector1D>) {
    alpha = shown.value                          // fade...
    // At shown 0.5 the name sits 0.3 of the drift below rest; at 1 the offset is zero.
    translationY = (1f - shown.value) * Motion.drift.toPx() * 0.6f  // ...and settle
}

/*
 * Renders an artist card keyed by the name n. It looks up the artist's info, then shows a square
 * picture, the uppercased name, an optional audience line, an optional quote and a row of action
 * words. Tapping the picture or "their page" opens the artist page, and "play" appears only when
 * info has top tracks.
 */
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
                Word("play", pixel(14f.sp), touch = 8.dp, onClick = onPlay)
            }
            Word("their page", pixel(14f.sp, Ink.mid), touch = 8.dp, onClick = onDoor)
        }
    }
}
