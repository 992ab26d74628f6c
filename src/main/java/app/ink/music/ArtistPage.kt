/*
 * Builds an artist's page from the library's album and song flows and a stream of artist details
 * from `Artists.of`, merging what the library holds with what the service reports. Filtered and
 * derived lists (records, theirs, top, tubeAlbums, alsoLike) feed small composable lambdas for
 * the photo, about box, numbers, actions and links, and chart. artistPageCascading lays these
 * lambdas out in one lazy column, with the page's setlists, videos and shelves. The `reading` flag is
 * shared: the about box sets it and the `Reading` sheet clears it. `statLine` turns the counts
 * into one dotted summary line.
 */
package app.ink.music

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.Image
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.animation.core.Animatable
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import kotlin.math.min
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.State
import java.util.Locale
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import kotlin.ranges.coerceAtLeast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.items
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.unit.Density
import androidx.compose.foundation.layout.aspectRatio
import app.ink.music.ArtistPage.PageError

private val SONGS = 720.dp

/** An artist's page: the photo, about box, what they're famous for, and their catalogue. */
@Composable
fun ArtistPage(name: String, id: String, open: (Page) -> Unit, onClose: () -> Unit) {
    val albums by Library.albums.collectAsState()
    val songs by Library.songs.collectAsState()
    // Albums whose artist matches the name, ignoring case, in ascending year order; recomputed
    // only when the album list or the name changes.
    val records = remember(albums, name) {
        albums.filter { it.artist.equals(name, ignoreCase = true) }.sortedBy { it.year }
    }
    // A song counts as theirs if any credit in its ", "-separated artist field matches, or its
    // album artist does; for example "Ana, Bo" matches the name "bo".
    val theirs = remember(songs, name) {
        songs.filter { s ->
            s.artist.split(", ").any { it.equals(name, ignoreCase = true) } ||
                s.albumArtist.equals(name, ignoreCase = true)
        }
    }

    // Starts as null and restarts collection whenever the name or id changes, so stale details
    // from a previous artist are dropped; each emission replaces the value.
    val info by produceState<ArtistInfo?>(null, name, id) { Artists.of(name, id).collect { value = it } }
    // The artist's details as read once for this composition.
    val current = info
    // Warm the first few related artists ahead of a tap.
    LaunchedEffect(current?.id) { current?.like?.take(5)?.forEach { Artists.warm(it.name, it.id) } }
    // Show the bare related artists at once, then the resolved ones.
    val alsoLike = produceState(current?.like ?: emptyList(), current?.name, current?.like) {
        val tube = current?.like.orEmpty()
        value = tube
        // Resolution runs only when details exist and the list is non-empty, off the main thread;
        // if the keys change meanwhile, the producer is cancelled and the bare list is shown
        // again.
        if (current != null && tube.isNotEmpty()) {
            value = withContext(Dispatchers.IO) { fansAlsoLike(current, tube, name) }
        }
    }
    // Up to six top tracks, taking the library's copy where the title matches.
    val top = remember(current, theirs) {
        // If the service reports eight top tracks, only the first six are kept, and any whose
        // title equals a library song, ignoring case, is swapped for that song.
        current?.top.orEmpty().take(6).map { t ->
            theirs.firstOrNull { it.title.equals(t.title, ignoreCase = true) } ?: t
        }
    }
    // Their albums from the service that the library doesn't hold.
    val tubeAlbums = remember(current, records) {
        // Matching is by title only, ignoring case, so a service album with the same title as a
        // library record is hidden even if it differs otherwise.
        current?.albums.orEmpty().filter { t -> records.none { it.title.equals(t.title, ignoreCase = true) } }
    }

    // Keyed on the name so the long read closes when another artist is shown.
    var reading by remember(name) { mutableStateOf(false) }
    // After a name or id change, `patient` stays true for 1.5 seconds; `waiting` is true only
    // while details are still null inside that window, after which the about box shows its
    // fallback text instead of nothing.
    var patient by remember(name, id) { mutableStateOf(true) }
    LaunchedEffect(name, id) { delay(1500); patient = false }
    val waiting = info == null && patient

    val pageState = pageList()
    // Falls back to the requested name while details are missing or carry a blank name.
    val shown = current?.name?.takeIf { it.isNotBlank() } ?: name
    // Their links, looked for once the details are in or no longer waited for, and again when
    // the titles change.
    val titles = records.map { it.title } + current?.albums.orEmpty().map { it.title }
    val socials = produceState(emptyList<Socials.Link>(), shown, waiting, titles) {
        produceSocials(!waiting, shown, titles)
    }

    // --- The photo; with none yet, a plate with their name stands in for it.
    val photo = artistPhoto(current, shown, name)
    val picture = @Composable { size: Dp -> if (current?.photo != null) photo(size) else NameCover(shown, size) }

    // --- The about box, with its source and fold.
    val about = @Composable { size: TextUnit, lines: Int ->
        val cited = current?.about?.let { Bio.of(it) }
        if (cited != null) {
            // The box is capped at 270dp only when the text size is exactly 17sp, else at 220dp;
            // tapping the text sets `reading`, which opens the sheet below the column.
            Box(Modifier.heightIn(max = if (size == 17.sp) 270.dp else 220.dp)) {
                Bio.Text(shown, cited.first, cited.second, size, maxLines = lines) { reading = true }
            }
        } else {
            Text(
                when {
                    waiting -> ""
                    current != null || records.isNotEmpty() || tubeAlbums.isNotEmpty() ->
                        "$shown's biography isn't collected yet - a few sentences will be written here."
                    else -> "No one called $name here yet."
                },
                color = if (current != null || records.isNotEmpty()) Milk else Mute, fontSize = size, lineHeight = size * 1.65f,
            )
        }
    }

    // --- Their numbers, under all of it.
    val counts = @Composable {
        // `statLine` gives null when nothing can be counted, and then no text is drawn at all.
        val nums = statLine(records.size, tubeAlbums.size, null, theirs.size, current?.audience?.ifEmpty { null })
        if (nums != null) Text(nums, color = Mute, fontSize = 16.sp, letterSpacing = 1.sp)
    }

    // Play, shuffle, their mix, similar and follow, then their links.
    val actions = @Composable {
        ArtistPage(name, id)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(18.dp), content = socialRow(socials))
    }

    // A thin line between the about part and the tracks.
    val rule = @Composable {
        Spacer(Modifier.fillMaxWidth().height(1.dp).background(Mute))
    }

    // --- Their top tracks, as a chart.
    // `start` is where the rows sit in `top`, so a row shows its place one-based and plays `top`
    // from there; that only lines up when the rows passed in are slices of `top` at that offset.
    val chart = @Composable { start: Int, rows: List<Song> -> artistSongList(top, start, rows, open) }

    // The outer box lets the reading sheet lie over the whole page.
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Close(onClose)
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // the list spans the full width; the gutters are content padding
                val inner = maxWidth - SIDE * 2
                // room for the wide layout
                val wide = inner >= 700.dp
                LazyColumn(Modifier.fillMaxSize().feather(pageState), pageState,
                    PaddingValues(start = SIDE, top = 12.dp, end = SIDE, bottom = 32.dp)) {
                    artistPageCascading(inner, waiting, alsoLike, records, tubeAlbums, current, wide, theirs, top,
                        chart, picture, shown, about, counts, actions, name, rule, open)
                }
            }
        }

        // The long read, when there is a biography to show.
        val sheet = current?.about?.let { Bio.of(it) }?.takeIf { it.first.isNotEmpty() }
        if (sheet != null) Reading(reading, shown, sheet.first, sheet.second) { reading = false }
    }
}

/** A number under their name, whatever of it we can count - catalogue, and their own channel. */
private fun statLine(records: Int, tube: Int, subscribers: String?, stored: Int, plays: String?): String? {
    val parts = buildList {
        if (records > 0) add(plural(records, "album"))
        // The channel line leads when subscribers are known and tube releases are at least a third
        // of the records. With records=2, tube=1 and "1.2M" subscribers, 1*3=3 ≥ 2 gives "2 albums
        // · 1 record and singles: 1.2M subscribers, …". With records=4 and tube=1, 3 < 4, so the
        // `when` below runs and yields "1 release: …".
        if (subscribers != null && tube * 3 >= records) {
            add("${plural(tube, "record")} and singles: $subscribers subscribers, ${plural(stored, "video")} stored")
            plays?.let { add(it) }
        } else when {
            tube > 0 -> add(plural(tube, "release") +
                if (subscribers != null) ": $subscribers subscribers, ${plural(stored, "video")} stored" else "")
            subscribers != null -> add("$subscribers subscribers, ${plural(stored, "video")} stored")
            stored > 0 -> add("${plural(stored, "song")} stored")
        }
        // Plays on their own only when no albums or songs are counted.
        if (records == 0 && stored == 0) plays?.let { add(it) }
    }
    // Parts are joined with a middle dot; an empty result becomes null so callers can skip the
    // line.
    return parts.joinToString(" · ").takeIf { it.isNotEmpty() }
}

/** "1 album", "2 albums". */
private fun plural(n: Int, word: String) = "$n $word" + if (n == 1) "" else "s"

// The about text at the given size, cut at maxLines; tapping it or "more" opens the long read.
@Composable
private fun Bio.Text(name: String, about: String, from: String?, size: TextUnit, maxLines: Int, onMore: () -> Unit) {
    Column(Modifier.clickable(remember { MutableInteractionSource() }, null, onClick = felt(onClick = onMore))) {
        Text(about, color = Milk, fontSize = size, lineHeight = size * 1.65f, maxLines = maxLines,
            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            Word("more", pixel(12.sp, Ink.mid), onClick = onMore)
            if (from != null) BasicText("from $from", style = pixel(12.sp, Ink.dim))
        }
    }
}

/*
 * Shows an artist's name as a headline sized to fill a given width, and a reading overlay that
 * fades in and out with an open flag. BigName measures the upper-cased name once at 100sp and
 * scales that to the room, falling back to a marquee when the fitted size is too small.
 */
@Composable
private fun Reading(open: Boolean, name: String, about: String, from: String?, onClose: () -> Unit) {
    // Keyed on open, so each toggle disposes the previous effect before running again with the new
    // value.
    Reading(open, onClose)
    // Content stays composed while the 140ms exit fade runs, and enters more slowly, over 260ms.
    AnimatedVisibility(
        visible = open,
        enter = fadeIn(tween(260, easing = Motion.expo)),
        exit = fadeOut(tween(140)),
    ) { ReadingPanel(about, name, from, onClose) }
}

@Composable
private fun BigName(name: String, room: Dp) {
    val measurer = rememberTextMeasurer()
    // Density turns room into pixels so that it divides by the measured pixel width.
    val density = LocalDensity.current
    // font size (sp) at which the upper-cased name fills the room, measured against 100sp
    val size = remember(name, room) {
        // Width grows in proportion to font size, so room/width×100 is the fitting size; e.g. a
        // 360px room and 900px width give 40sp, while 100px gives 360, capped at 230.
        measurer.measure(name.uppercase(), headline(100.sp), softWrap = false, maxLines = 1).size.width
            .let { w -> with(density) { room.toPx() } / w * 100f }
            .coerceAtMost(230f)
    }
    // Below 72 the marquee runs at a fixed 120sp instead of the fitted size.
    if (size < 72f) {
        // even the smallest head still won't fit; the marquee keeps it a headline
        Marquee(name, Marquees.on.collectAsState().value, Modifier.fillMaxWidth(), size = 120.sp)
    } else {
        // one line at the fitted size, laid out against that size
        BasicText(
            name.uppercase(),
            style = headline(size.sp),
            modifier = Modifier.layout { measurable, constraints ->
                bigNameMeasure(size, measurable, constraints)
            },
            softWrap = false,
            maxLines = 1,
        )
    }
}

/*
 * Chooses how a song's cover or artist photo is drawn and hands it to one renderer. Dithered
 * routes a print to AsItIs, Grainy or Looked; Covered feeds it the global CoverPrint setting, and
 * ArtistPhoto picks between the settings in Moving.
 */
@Composable
fun Dithered(
    photo: Song, modifier: Modifier, px: Int = 1080,
    print: Print? = Print.DITHER, own: Boolean = false,
) {
    // Unless the caller picked its own print, a global CLEAR setting shows the photo untouched.
    if (!own && CoverPrint.on.collectAsState().value == Print.CLEAR) {
        AsItIs(photo, modifier, px)
        return
    }
    // GRAIN and CLEAR return early, so the when below only sees the other prints or null.
    if (print == Print.GRAIN) {
        Grainy(photo, modifier, px)
        return
    }
    if (print == Print.CLEAR) {
        AsItIs(photo, modifier, px)
        return
    }
    // A null print, or any print not named here, falls to the else branch.
    when (print) {
        Print.DOTS -> Looked(photo, Look.DOTS, modifier, px)
        Print.SOFTDOTS -> Looked(photo, Look.SOFTDOTS, modifier, px)
        Print.XRAY -> Looked(photo, Look.XRAY, modifier, px)
        else -> {
            val bmp = rememberCover(photo, px)
            val dens = LocalDensity.current
            BoxWithConstraints(modifier.background(Color.Black)) {
                DitheredCells(dens, print ?: Print.DITHER, bmp, photo)
            }
        }
    }
}

/** The cover in the print chosen in [CoverPrint]. */
@Composable
fun Covered(photo: Song, modifier: Modifier, px: Int = 1080) {
    val print = CoverPrint.on.collectAsState().value
    // Because own stays false, a CLEAR setting is already caught at the top of Dithered.
    Dithered(photo, modifier, px, print = print)
}

/** The artist photo in the look chosen in [Moving]. */
@Composable
fun ArtistPhoto(photo: Song, modifier: Modifier) {
    val xray by Moving.artistXray.collectAsState()
    // Flags rank xray over grain over dither: with xray and grain both on, grain becomes false and
    // Xrayed is drawn.
    val grain = Moving.artistGrain.collectAsState().value && !xray
    val dith = Moving.artistDither.collectAsState().value && !grain && !xray
    // Reading artistExtra makes this recompose when it changes.
    val look = Moving.artistExtra.collectAsState().value.let { Moving.artistLook() }

    when {
        // A non-null look wins over all three flags.
        look != null -> Looked(photo, look, modifier)
        xray -> Xrayed(photo, modifier)
        grain -> Grainy(photo, modifier)
        // Passing own = true keeps a global CLEAR cover print from overriding the artist's dither
        // choice.
        dith -> Dithered(photo, modifier, own = true)
        else -> AsItIs(photo, modifier)
    }
}

/*
 * Shows a song's cover cropped to fill a box over a black background, either with a look applied
 * through a graphics layer or as it is. Both fetch the cover with rememberCover at the given pixel
 * size and show only the background while it is null.
 */
// Draws the song's cover inside a clipped box, with the look's graphics layer applied.
@Composable
fun Looked(photo: Song, look: Look, modifier: Modifier, px: Int = 1080) {
    val cover = rememberCover(photo, px)
    // Read here because LocalDensity can only be read during composition, while the graphicsLayer
    // block runs later when drawing.
    val density = LocalDensity.current.density
    // clipToBounds keeps whatever lookedLayer does to the image from drawing outside the box.
    Box(modifier.background(Ink.black).clipToBounds(), contentAlignment = Alignment.TopStart) {
        cover?.let { c ->
            Image(
                c.image,
                null,
                Modifier.fillMaxSize().graphicsLayer { lookedLayer(look, c, density) },
                contentScale = ContentScale.Crop,
            )
        }
    }
}

// Draws the song's cover as it is, without any look.
@Composable
private fun AsItIs(photo: Song, modifier: Modifier, px: Int = 1080) {
    val cover = rememberCover(photo, px)
    // No graphics layer changes this image, so the box is not clipped.
    Box(modifier.background(Color.Black), contentAlignment = Alignment.TopStart) {
        cover?.let { c ->
            Image(c.image, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}

/*
 * Turns a song's cover into a full-screen processed picture and reveals it once. The cover is
 * loaded at 1080, converted on the Default dispatcher into pic, and a change of pic starts the
 * fade held in shown. The draw layer then reads shown each frame for alpha and scale, and a black
 * overlay set by nameDim sits on top.
 */
/** Full-bleed X-ray picture of the song's 1080px cover on a black background, faded in once
 *  it is ready and darkened by the dim that [nameDim] computes for it. */
@Composable
fun Xrayed(photo: Song, modifier: Modifier) {
    val cover = rememberCover(photo, 1080)
    // The picture is produced off the main thread and stays null until it is ready.
    val pic by produceState<ImageBitmap?>(null, cover) {
        // Without a cover, pic stays null and only black is drawn; a new cover restarts this
        // producer.
        if (cover == null) return@produceState
        value = withContext(Dispatchers.Default) { xrayPicture(cover) }
    }
    // Keyed on photo.id, so a new song restarts the fade from 0, while recompositions for the same
    // song keep its progress.
    val shown = remember(photo.id) { Animatable(0f) }
    LaunchedEffect(pic) {
        if (pic != null) {
            // When Moves.less is set, the picture appears at once instead of over 600 ms.
            if (Moves.less.value) shown.snapTo(1f) else shown.animateTo(1f, tween(600, easing = Motion.expo))
        }
    }
    Box(modifier.background(Color.Black), contentAlignment = Alignment.TopStart) {
        pic?.let {
            Image(it, null, Modifier.fillMaxSize().graphicsLayer {
                // Reading shown inside graphicsLayer updates only the layer each frame. At full
                // fade the scale is 1.015, so the picture grows by 1.5% as it appears, and scaleY
                // copies scaleX to keep the aspect.
                scaleX = 1f + 0.015f * shown.value
                scaleY = scaleX
                alpha = shown.value
            }, contentScale = ContentScale.Crop)
            // A black overlay darkens the picture when its dim is below 1.
            val dim = remember(it) { nameDim(it) }
            // For example, a dim of 0.7 gives an overlay alpha of 0.3, while a dim of 1 or more
            // draws no overlay.
            if (dim < 1f) Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 1f - dim)))
        }
    }
}

/*
 * Builds parts of an artist page: a helper that adds a labelled, horizontally scrolling shelf to a
 * lazy list, and a function that samples an image's lower band to choose a dimming factor.
 */
// A labelled shelf added to the page's lazy list as a single keyed item; its entries scroll
// in a row under the label.
private fun LazyListScope.shelf(key: String, label: String, content: LazyListScope.() -> Unit) {
    item(key = key) {
        Column {
            BasicText(label)
            LazyRow(content = content)
        }
    }
}

// Picks a dimming factor for an image from the brightness of the lower part of its
// centred square crop, where the name sits.
fun nameDim(image: ImageBitmap): Float {
    val w = image.width
    val h = image.height
    val side = min(w, h)
    val cx = (w - side) / 2
    val cy = (h - side) / 2
    // The band covers the bottom 30% of the square; for a 1000x800 image, side is 800, cx 100, cy
    // 0, top 560, giving 240 rows.
    val top = cy + side * 7 / 10
    val bottom = cy + side
    val rows = bottom - top
    val buf = IntArray(side * rows)
    // Pixels that can't be read leave the image undimmed.
    try {
        image.readPixels(buf, cx, top, side, rows)
    } catch (t: Throwable) {
        return 1f
    }
    // The stride keeps about 96 samples per row; side 800 gives step 8.
    val step = maxOf(1, side / 96)
    val lum = ArrayList<Float>()
    var y = 0
    while (y < rows) {
        var x = 0
        while (x < side) {
            val c = buf[y * side + x]
            // Alpha is ignored, and the Rec. 601 luma weights are applied to red, green and blue.
            val r = (c shr 16) and 0xFF
            val g = (c shr 8) and 0xFF
            val b = c and 0xFF
            lum.add((0.299f * r + 0.587f * g + 0.114f * b) / 255f)
            x += step
        }
        y += step
    }
    if (lum.isEmpty()) return 1f
    // After sorting, bright 0.8 yields 0.5, and bright 1.0 yields 0.4.
    lum.sort()
    val bright = lum[lum.size * 9 / 10] // 90th percentile of the sampled luminance
    // Only images brighter than 0.4 are scaled back, and never below 0.4.
    return if (bright <= 0.4f) 1f else (0.4f / bright).coerceAtLeast(0.4f)
}

/*
 * Builds two composable pieces for an artist page: a square photo slot and a flowing row of social
 * link words. The photo slot reads several Moving settings as state, draws the still photo in one
 * look, then stacks the artist video, optional film grain and a darkening scrim over it.
 */
// The artist photo, drawn square at the given side with the chosen look and the video over it.
private fun artistPhoto(i: ArtistInfo?, shown: String, name: String): @Composable (Dp) -> Unit = { side ->
    val photo = i?.photo
    if (photo != null) {
        Box(Modifier.size(side)) {
            val xray by Moving.artistXray.collectAsState()
            // Toggles rank xray over grain over dither, so with grain and dither on and xray off,
            // only grain applies.
            val grain = Moving.artistGrain.collectAsState().value && !xray
            val dithered = Moving.artistDither.collectAsState().value && !grain && !xray
            // The still is rebuilt only when the photo changes, not when the name does.
            val still = remember(photo) { faceSong(name, photo, true) }
            // Reading the extra setting recomposes the photo whenever it changes.
            val extra = Moving.artistExtra.collectAsState().value.let { Moving.artistLook() }
            when {
                // An extra look from the settings overrides all three toggles.
                extra != null -> Looked(still, extra, Modifier.fillMaxSize())
                xray -> Xrayed(still, Modifier.fillMaxSize())
                grain -> Grainy(still, Modifier.fillMaxSize())
                dithered -> Dithered(still, Modifier.fillMaxSize(), own = true)
                else -> AsItIs(still, Modifier.fillMaxSize())
            }
            // The cover may be null, so the accent falls back to Ink.ink.
            val c = rememberCover(still, 1080)
            val accent = c?.accent ?: Ink.ink
            // The video gets the same look as the photo below it, or null for the plain photo.
            val look = extra ?: when {
                xray -> Look.XRAY
                grain -> Look.BLUR
                dithered -> Look.DITHER
                else -> null
            }
            ArtistVideo(shown, accent, look, Modifier.fillMaxSize())
            if (grain) {
                FilmGrain(Modifier.fillMaxSize(), true)
            }
            // Darken the plain photo just enough for the name to read over it.
            if (extra == null && !dithered && !xray && c != null) {
                val dim = remember(c) { nameDim(c.image) }
                // For a dim of 0.7 the scrim is 30% black; a dim of 1 or more draws nothing.
                if (dim < 1f) {
                    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 1f - dim)))
                }
            }
        }
    } else {
        // With no photo, an empty box of the same side keeps the layout's size.
        Box(Modifier.size(side))
    }
}

// The row of social links; each word opens its link.
private fun socialRow(socials: State<List<Socials.Link>>): @Composable FlowRowScope.() -> Unit = {
    socials.value.forEach { l ->
        Word(l.word, pixel(13.sp, Ink.mid), touch = 6.dp, onClick = remember(l) { { browse(l.url) } })
    }
}

/*
 * Builds an artist screen from two sources: the remote page that InnerTube.artist fetches and the
 * local library, filtered by canonical artist name. A name header, a one-line summary and a row of
 * actions sit stacked in a column. The actions play the remote top songs when there are any,
 * otherwise the local tracks, and they toggle following the artist.
 */
// One spelling for an artist: the first name of the credit, as it is written there.
private fun Artists.canonical(name: String) = named(name).first()

@Composable
fun ArtistPage(name: String, id: String) {
    // The canonical name is the single key for the fetch, the library filter, the mix label and
    // the follow match, so spelling variants of one artist land on the same page.
    val shown = Artists.canonical(name)
    // the artist's page (channel id for subscribing, top songs, albums)
    val info by produceState<ArtistInfo?>(null, shown) { value = artistInfo(shown) }
    val i = info

    // this artist's tracks and records in the local library
    val library by Library.songs.collectAsState()
    val theirs = library.filter { Artists.canonical(it.artist) == shown }
    // Album names are deduplicated so each local record counts once; five tracks from two albums
    // give 2.
    val records = theirs.map { it.album }.distinct()
    val tubeAlbums = i?.albums.orEmpty()

    // ifEmpty turns an empty top-song list into null, so local tracks are used both before the
    // page loads and when it has no songs.
    val playable = i?.top?.ifEmpty { null } ?: theirs

    // audience, record count and how many are already in the library, on one quiet line
    val summary: @Composable () -> Unit = {
        val count = records.size + tubeAlbums.size
        BasicText(
            listOfNotNull(
                i?.audience?.takeIf { it.isNotEmpty() }?.lowercase(Locale.ROOT)
                    ?.replace("monthly audience", "a month"),
                count.takeIf { it > 0 }?.let { "$it " + if (it == 1) "record" else "records" },
                theirs.size.takeIf { it > 0 }?.let { "$it of yours" },
            ).joinToString("   ").ifEmpty { if (info == null) "reading it from youtube music" else "" },
            Modifier.padding(top = 8.dp, end = 56.dp, bottom = 8.dp),
            pixel(12.sp, Ink.mid),
        )
    }

    // play, shuffle, artist mix, similar and follow
    val actions: @Composable () -> Unit = {
        if (playable.isNotEmpty()) Row {
            Word("play", pixel(14.sp), Modifier.padding(end = 26.dp), 8.dp, onClick = {
                Player.play(playable, 0)
            })
            Word("shuffle", pixel(14.sp, Ink.mid), Modifier.padding(end = 26.dp), 8.dp, onClick = {
                Player.play(playable.shuffled(), 0)
            })
            MixWord("artist $shown", playable, Modifier.padding(end = 26.dp))
            // Radio mode is switched on before a one-track queue holding the first playable song
            // is started.
            Word("similar", pixel(14.sp, Ink.mid), Modifier.padding(end = 26.dp), 8.dp, onClick = {
                Player.radio(true); Player.play(
                listOf(
                    playable.first(),
                ),
            )
            })

            val following by Follows.all.collectAsState()
            // The match ignores case, so a follow stored under different capitalisation still
            // shows as following.
            val on = following.any { it.name.equals(shown, true) }
            // Keying on on rebuilds the lambda after each toggle, so the next tap flips back; the
            // fetched page id wins over the passed id once loaded.
            val onFollow = remember(shown, i, id, on) {
                {
                    Follows.set(shown,
                        i?.id ?: id,
                        !on)
                }
            }
            Word(if (on) "following" else "follow", pixel(14.sp, if (on) Ink.ink else Ink.mid), touch = 8.dp, onClick = onFollow)
        }
        MixProgress("artist $shown")
    }

    Column(Modifier.fillMaxWidth().padding(start = 56.dp, end = 16.dp)) {
        BasicText(shown, modifier = Modifier.padding(top = 22.dp, bottom = 4.dp), style = pixel(18.sp))
        summary()
        actions()
    }
}

/*
 * Shows a run of an artist's songs as rows pairing a large position number with a song row, where
 * both the number and the play index add the offset `from` to the row's index in `songs`.
 */
// Numbered song rows of an artist's list, starting at position `from` of `top`;
// clicking a row plays `top` from that row's position.
@Composable
private fun artistSongList(
    top: List<Song>,
    from: Int,
    songs: List<Song>,
    open: (Page) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        songs.forEachIndexed { j, s ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The label is one-based while the play index stays zero-based, so with from = 5
                // the first row shows "6" and plays index 5.
                BasicText(
                    "${from + j + 1}",
                    style = headline(40.sp),
                    modifier = Modifier.width(64.dp),
                )
                // The weight gives the song row all the width left after the 64 dp number column.
                Box(modifier = Modifier.weight(1f)) {
                    // Play index from + j only lands on this song if `songs` holds top's entries
                    // starting at `from`. The click lambda is remembered per top, from and j.
                    SongRow(
                        s.copy(duration = 0L), s.album.lowercase().ifEmpty { null },
                        open,
                        onClick = remember(top, from, j) { { Player.play(top, from + j) } },
                    )
                }
            }
        }
    }
}

/*
 * Two layout helpers for an artist page: a lazy-list item that puts the picture beside the about
 * text when wide or above it when narrow, and a measure step that lets content overlap what sits
 * above it. The item passes each slot its size: the picture gets a side length, and the about text
 * gets a font size and a line limit. Because pullUp extends MeasureScope, it must be called from a
 * custom layout's measure block.
 */
// Item content that lays out the artist picture beside (wide) or above
// (narrow) the about text.
@Composable
private fun LazyItemScope.ArtistPageItem(
        wide: Boolean,
        picture: @Composable (Dp) -> Unit,
        side: Dp,
        waiting: Boolean,
        about: @Composable (TextUnit, Int) -> Unit,
        inner: Dp,
) {
        if (wide) {
            Row(verticalAlignment = Alignment.Top) {
                picture(side)
                Spacer(Modifier.width(40.dp))
                // weight(1f) gives the text all the width left after the picture and the 40dp gap.
                Box(Modifier.weight(1f).padding(top = 6.dp)) {
                    // While waiting, the about slot is not composed at all, so only the picture
                    // shows, but the Box still takes up the remaining width.
                    if (!waiting) {
                        // Larger text and more lines on very wide layouts.
                        about(
                            if (inner >= 1000.dp) 30.sp else 24.sp,
                            if (inner >= 1000.dp) 4 else 3,
                        )
                    }
                }
            }
        } else {
            Column {
                // The picture side is capped at 440dp, so an inner width of 360dp gives 360dp and
                // 600dp gives 440dp.
                picture(minOf(inner, 440.dp))
                Spacer(Modifier.height(24.dp))
                if (!waiting) {
                    about(22.sp, 4)
                }
            }
        }
}

// Measures the content as given, then reports it shorter by `over` and places it
// that far up, so it overlaps whatever sits above it.
private fun MeasureScope.pullUp(over: Dp, m: Measurable, c: Constraints): MeasureResult {
        val pull = over.roundToPx()
        val p = m.measure(c)
        // coerceAtLeast(0) keeps the reported height from going negative: content 20px tall with a
        // 30px pull reports 0, not -10.
        return layout(p.width, (p.height - pull).coerceAtLeast(0)) {
            // The negative y draws the content above its own bounds, and the height is reduced by
            // the same amount, so whatever follows starts at the content's visible bottom.
            p.place(0, -pull)
        }
}

/*
 * Renders one lazy-list item of the artist page as a column holding the shown name, an 18 dp
 * spacer and a wrapping row of the counts and actions blocks. The column is measured through
 * pullUp, which receives a lift that depends on the wide flag. Wide screens get that
 * lift and no top gap, while narrow screens get a 10 dp gap and no lift.
 */
// One lazy list item of the artist page. It lays out a title, a spacer and a
// wrapping row of the two given content blocks.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun LazyItemScope.nameItem(
    wide: Boolean,
    side: Dp,
    shown: String,
    inner: Dp,
    counts: @Composable () -> Unit,
    actions: @Composable () -> Unit,
) {
    // Offset handed to the layout block: 15% of the side width on wide
    // screens, none otherwise.
    val lift = if (wide) side * 0.15f else 0.dp
    // The gap is nonzero only when lift is zero. For example, a wide item with side 400 dp gets
    // lift 60 dp and gap 0 dp.
    val gap = if (wide) 0.dp else 10.dp
    // Padding comes before layout in the chain, so pullUp receives constraints already
    // reduced by the top gap.
    Column(
        modifier =
            Modifier.padding(top = gap).layout { m, c ->
                pullUp(lift, m, c) },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The name gets inner as its room, not the full item width.
        BigName(shown, inner)
        Spacer(Modifier.height(18.dp))
        // When counts and actions don't fit on one line, they wrap onto more lines spaced 8 dp
        // apart.
        FlowRow(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Counts are emitted first, so they lead the row and come before actions when it
            // wraps.
            counts()
            actions()
        }
    }
}

/*
 * Draws one lazy-list item: a caller-supplied rule, a label, then the given songs, either split
 * across two side-by-side columns or stacked in one width-capped column. Every row's play action
 * hands Player the full list plus the song's position in it, so playback always continues through
 * the whole list.
 */
@Composable
private fun LazyItemScope.yoursItem(
    rule: @Composable () -> Unit,
    theirs: List<Song>,
    wide: Boolean,
    open: (Page) -> Unit,
) = Column {
    rule()
    Label("yours")
        // Rounding up puts any odd song in the first column: for 7 songs half is 4, so columns
        // hold indices 0–3 and 4–6.
        val half = (theirs.size + 1) / 2
        // wide: theirs split into two columns; the play index counts across both
        if (wide && theirs.size > 3) Row(horizontalArrangement = Arrangement.spacedBy(60.dp), verticalAlignment = Alignment.Top) {
            // Column c starts at c * half, so column 1 row 2 plays index 4 + 2 = 6.
            listOf(theirs.take(half), theirs.drop(half)).forEachIndexed { c, part ->
                Column(Modifier.weight(1f)) { part.forEachIndexed { n, it ->
                    SongRow(
                        it,
                        it.album.lowercase().ifEmpty { null },
                        open,
                        theirs,
                        onClick = remember(theirs, c, half, n) { { Player.play(theirs, c * half + n) } },
                    ) }
                }
            }
        } else Column(Modifier.widthIn(max = SONGS)) { theirs.forEachIndexed { n, it ->
            SongRow(
                it,
                it.album.lowercase().ifEmpty { null },
                open,
                theirs,
                onClick = remember(theirs, n) { { Player.play(theirs, n) } },
            ) }
        }
}

/*
 * Builds the artist page's top-songs section as one lazy-list item and maps each page error kind
 * to a headline and a detail text. The section slices the artist's top tracks and hands each slice
 * to the caller's chart composable. The error texts are chosen by a when over every error type.
 */
private val TOP_SONGS = 156.dp

/**
 * "top songs": the artist's top tracks as a numbered chart. Wide layouts set
 * it as two charts side by side, the first three and then the rest; narrow
 * layouts show one chart capped at [TOP_SONGS] wide.
 */
private fun androidx.compose.foundation.lazy.LazyListScope.artistTopSongs(
    artist: ArtistInfo,
    wide: Boolean,
    rule: @Composable () -> Unit,
    chart: @Composable (Int, List<Song>) -> Unit,
) {
    // Only the first six tracks are charted, as many as the list the rows play, so with 12 tracks
    // the wide layout splits them 3 and 3.
    val top = artist.top.take(6)
    if (artist.top.isNotEmpty()) item("tops") {
        Column(verticalArrangement = Arrangement.Top) {
            rule()
            Label("top songs")
            // Wide layout: two charts side by side (first three, then the
            // rest), each weighted to take half of the row.
            if (wide) {
                Row(horizontalArrangement = Arrangement.spacedBy(60.dp), verticalAlignment = Alignment.Top) {
                    // The Int passed to chart is where the slice starts in top, so the second
                    // slice begins at 3. With fewer than four songs, that slice is an empty list.
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { chart(0, top.take(3)) }
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { chart(3, top.drop(3)) }
                }
            } else {
                Box(Modifier.widthIn(max = TOP_SONGS), contentAlignment = Alignment.TopStart) { chart(0, top) }
            }
        }
    }
}

/** What an artist's page can fail with; [message] is the service's own words, when it gave any. */
object ArtistPage {
    sealed class PageError(val message: String?) {
        class Auth(message: String? = null) : PageError(message)
        class Subscription(message: String? = null) : PageError(message)
        class Region(message: String? = null) : PageError(message)
        class Transient(message: String? = null) : PageError(message)
    }
}

@Composable
internal fun ArtistPage.PageError.headline(): String = when (this) {
    is PageError.Auth -> "not signed in"
    is PageError.Subscription -> "this needs an account"
    is PageError.Region -> "sorry, not here"
    is PageError.Transient -> "couldn't reach it"
}

@Composable
internal fun ArtistPage.PageError.detail(): String = when (this) {
    is PageError.Auth -> message ?: "sign in to see this."
    is PageError.Subscription -> message ?: "this one needs a logged-in account."
    is PageError.Region -> message ?: "not available in your region."
    is PageError.Transient -> message ?: "try again in a moment."
}

/*
 * Builds the rows of an artist page in a lazy list. artistPageCascading always emits the spread
 * and name rows, stops there while waiting, and otherwise adds each later row or shelf only when
 * its data is present. Shelves go through artistPageShelf with a lambda that fills the scope it is
 * given. Every row and shelf entry gets a key.
 */
@Composable
private fun setlistsItem(
    records: List<Album>,
    i: ArtistInfo?,
    shown: String,
    wide: Boolean,
    item: LazyItemScope,
) {
    // Keyed on records and i, so the combined title list is rebuilt only when either changes; a
    // null i adds no album titles.
    val titles = remember(records, i) {
        records.map { it.title } + (i?.albums ?: emptyList()).map { it.title }
    }
    TheyrePlaying(shown, titles, wide)
}

@Composable
private fun ruleItem(
    rule: @Composable () -> Unit,
    item: LazyItemScope,
) {
    rule()
}

private fun recordsShelf(
    records: List<Album>,
    tubeAlbums: List<TubeAlbum>,
    open: (Page) -> Unit,
    scope: LazyListScope,
) {
    // newest first, local albums before online ones of the same year, then by title
    val all = (records.map { it to it.year } + tubeAlbums.map { it to it.year })
        .sortedWith(
            compareByDescending<Pair<Any, Int?>> { it.second }
                .thenByDescending { it.first is Album }
                .thenBy { (it.first as? Album)?.title ?: (it.first as TubeAlbum).title }
        ).map { it.first }
    // The cast holds because all is built only from Album and TubeAlbum entries. Ids and urls
    // share one key space, so they must not collide.
    scope.items(all, key = { when (it) { is Album -> it.id; else -> (it as TubeAlbum).url } }) {
        recordItem(it, open)
    }
}

private fun singlesShelf(singles: List<TubeAlbum>, open: (Page) -> Unit, scope: LazyListScope) {
    scope.items(singles, key = { it.url }) { singleItem(it, open) }
}

@Composable
private fun videosItem(name: String, i: ArtistInfo, open: (Page) -> Unit, item: LazyItemScope) {
    ArtistVideos(name, i.id, open)
}

private fun featuredShelf(lists: List<TubeAlbum>, open: (Page) -> Unit, scope: LazyListScope) {
    scope.items(lists, key = { it.url }) { featuredItem(it, open) }
}

private fun likeShelf(like: List<TubeArtist>, open: (Page) -> Unit, scope: LazyListScope) {
    // An empty id falls back to the name, so an artist with id "" and name "X" gets the key "X".
    scope.items(like, key = { it.id.ifEmpty { it.name } }) { likeItem(it, open) }
}

// A shelf of the page as one keyed item: its label over the row that content fills.
private fun artistPageShelf(scope: LazyListScope, key: String, label: String, content: (LazyListScope) -> Unit) =
    scope.item(key = key) { ArtistShelfItem(label) { content(this) } }

// A record in the records shelf: one of yours, or one on youtube music.
@Composable
private fun recordItem(it: Any, open: (Page) -> Unit) {
    if (it is Album) RecordTile(it, Modifier.width(176.dp), if (it.year > 0) it.year.toString() else "yours") { open(Page.Record(it.id)) }
    else (it as TubeAlbum).let { t -> TubeTile(t, Modifier.width(176.dp), t.dated.ifEmpty { "youtube music" }) { open(Page.Tube(t)) } }
}

// A single or an ep.
@Composable
private fun singleItem(it: TubeAlbum, open: (Page) -> Unit) =
    TubeTile(it, Modifier.width(150.dp), it.dated.ifEmpty { "single" }) { open(Page.Tube(it)) }

// A playlist they are on.
@Composable
private fun featuredItem(it: TubeAlbum, open: (Page) -> Unit) =
    TubeTile(it, Modifier.width(150.dp)) { open(Page.Tube(it)) }

// An artist their fans also play.
@Composable
private fun likeItem(it: TubeArtist, open: (Page) -> Unit) {
    val face = remember(it.face) { it.face?.let { f -> faceSong(it.name, f) } }
    Column(Modifier.width(150.dp).clickable(remember { MutableInteractionSource() }, null, onClick = felt { open(Page.Artist(it.name, it.id)) })) {
        CoverOf(face, it.name, Modifier.fillMaxWidth().aspectRatio(1f), 300)
        Spacer(Modifier.height(8.dp))
        UnderCover(it.name, "artist")
    }
}

/** The page's rows: the spread and the name, then, once loaded, the listener's tracks, top tracks, setlists and the shelves. */
private fun LazyListScope.artistPageCascading(
    inner: Dp,
    waiting: Boolean,
    alsoLike: State<List<TubeArtist>>,
    records: List<Album>,
    tubeAlbums: List<TubeAlbum>,
    i: ArtistInfo?,
    wide: Boolean,
    theirs: List<Song>,
    top: List<Song>,
    chart: @Composable (Int, List<Song>) -> Unit,
    picture: @Composable (Dp) -> Unit,
    shown: String,
    about: @Composable (TextUnit, Int) -> Unit,
    counts: @Composable () -> Unit,
    actions: @Composable () -> Unit,
    name: String,
    rule: @Composable () -> Unit,
    open: (Page) -> Unit,
) {
    // Forty percent of the inner width, capped at 440dp: an inner width of 800dp gives 320dp, and
    // 1200dp gives 440dp.
    val side = minOf(inner * 0.4f, 440.dp)

    item(key = "spread") { ArtistPageItem(wide, picture, side, waiting, about, inner) }

    item(key = "name") { nameItem(wide, side, shown, inner, counts, actions) }

    // While waiting, only the two header rows exist, and every row that depends on loaded data is
    // skipped.
    if (waiting) return

    if (theirs.isNotEmpty()) item(key = "yours") { yoursItem(rule, theirs, wide, open) }
    if (top.isNotEmpty() && i != null) artistTopSongs(i, wide, rule, chart)

    item(key = "setlists") { setlistsItem(records, i, shown, wide, this) }

    item(key = "rule") { ruleItem(rule, this) }

    // Local and online albums share one shelf, so that shelf appears when either list has entries.
    if (records.isNotEmpty() || tubeAlbums.isNotEmpty()) artistPageShelf(this, "records", "records") { recordsShelf(records, tubeAlbums, open, it) }

    val singles = i?.singles
    if (!singles.isNullOrEmpty()) {
        // Newest year first, with ties broken by title in descending order, so "Z" comes before
        // "A", unlike the ascending title order in the records shelf.
        val sortedSingles = singles.sortedWith(compareByDescending<TubeAlbum> { it.year }.thenByDescending { it.title })
        artistPageShelf(this, "singles", "singles and eps") { singlesShelf(sortedSingles, open, it) }
    }

    // Requires loaded info whose id has the "UC" prefix; otherwise no videos row is added.
    if (i != null && i.id.startsWith("UC")) item(key = "videos") { videosItem(name, i, open, this) }

    val featured = i?.featured
    if (!featured.isNullOrEmpty()) artistPageShelf(this, "featured", "on playlists") { featuredShelf(featured, open, it) }

    val like = alsoLike.value
    if (like.isNotEmpty()) artistPageShelf(this, "like", "fans also like") { likeShelf(like, open, it) }

}

/*
 * Builds an artist's full-screen "about" reader and three small pure helpers that turn a size,
 * flags and a label into a fade factor, a show/hide decision and a width estimate. ReadingPanel
 * stacks a dimmed backdrop, a bordered column holding a fixed header row, and a scrolling body.
 * Taps on the backdrop or on the close word both call onClose, while taps on the panel itself are
 * consumed.
 */
/**
 * Clamps castSize to 0..1, then scales it linearly by 0.55 when half is set, or squares it
 * otherwise; for 0.5 that gives 0.275 versus 0.25, and at 1 it gives 0.55 versus 1.
 */
private fun contrast(castSize: Float, half: Boolean): Float {
    val s = castSize.coerceIn(0f, 1f)
    return if (half) s * 0.55f else s * s
}

/**
 * Always false when ok is false, and true whenever showFull is set; otherwise needs fullRevealing
 * off plus either a clamped castSize above 0.82 or a MONOTOMIUM turn, with a null turn counting as
 * neither.
 */
// A turn of the page's spine, and the state it leaves the artist in.
private class Turn(val condition: ArtistCondition?)

private enum class ArtistCondition { MONOTOMIUM }

private fun spineShown(
    ok: Boolean,
    showFull: Boolean,
    castSize: Float,
    fullRevealing: Boolean,
    turn: Turn?,
): Boolean =
    ok && (showFull || (!fullRevealing &&
        (castSize.coerceIn(0f, 1f) > 0.82f ||
            turn?.condition == ArtistCondition.MONOTOMIUM)))

/**
 * Estimates label width from font size, counting at least seven glyphs; the 150.sp and 42/44.sp
 * cases match only exactly, so 43.sp uses the default 0.66 factor. Example: "ink" at 20.sp gives 7
 * × 13.2 + 14.4 = 106.8.dp.
 */
private fun widthFor(label: String, size: TextUnit): Dp {
    val blip = size == 150.sp
    val sling = size == 44.sp || size == 42.sp
    val per = size.value * if (blip) 1.0f else if (sling) 0.72f else 0.66f
    val glyphs = label.length.coerceAtLeast(7)
    val pad = size.value * 0.72f * if (blip) 3.8f else 1f
    return (glyphs * per + pad).dp
}

// Full-screen reading panel for an artist's about text.
@Composable
private fun AnimatedVisibilityScope.ReadingPanel(
    about: String,
    name: String,
    from: String?,
    onClose: () -> Unit,
) {
    // Dimmed backdrop; a tap on it closes the panel.
    val veil = remember { MutableInteractionSource() }
    // The click has no indication, so tapping the backdrop closes the panel without a ripple.
    Box(
        Modifier
            .fillMaxSize()
            .background(Ink.black.copy(alpha = 0.86f))
            .clickable(interactionSource = veil, indication = null, onClick = felt(onClick = onClose)),
        contentAlignment = Alignment.Center,
    ) {
        // Split the text into a pull quote and its body paragraphs.
        val (quote, body) = remember(about) { Artists.pullQuote(about) }
        // Splits on blank lines and single newlines, so every line break starts a paragraph;
        // whitespace-only pieces are dropped, and an empty body yields none.
        val paras = remember(body) {
            body.split(Regex("\\n\\s*\\n|\\n")).map { it.trim() }.filter { it.isNotEmpty() }
        }
        // Swallows taps on the panel so they don't reach the backdrop.
        val panel = remember { MutableInteractionSource() }
        // Caps the width at 680.dp on wide screens, and keeps the panel at full height even for
        // short text.
        Column(
            Modifier
                .padding(horizontal = SIDE, vertical = 40.dp)
                .widthIn(max = 680.dp)
                .fillMaxHeight()
                .background(Ink.black)
                .border(1.dp, Ink.line)
                .clickable(interactionSource = panel, indication = null, onClick = {}),
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 36.dp, end = 24.dp, top = 22.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                BasicText(
                    "about", style = pixel(12.sp, Ink.mid),
                    modifier = Modifier.weight(1f),
                )
                Word("close", pixel(14.sp), touch = 8.dp, onClick = onClose)
            }
            // Only the inner column scrolls, so the header row with close stays in place.
            val reading = rememberScrollState()
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(reading)
                    .padding(start = 36.dp, end = 36.dp, top = 18.dp, bottom = 40.dp),
            ) {
                BasicText(name.uppercase(), style = headline(56.sp).copy(lineHeight = 52.sp))
                Spacer(Modifier.height(22.dp))
                // The pull quote and its spacer appear only when one was found.
                if (quote != null) {
                    BasicText(quote.uppercase(), style = headline(26.sp).copy(lineHeight = 30.sp))
                    Spacer(Modifier.height(26.dp))
                }
                paras.forEach { p ->
                    BasicText(
                        p,
                        style = pixel(13.sp, Ink.ink.copy(alpha = 0.8f)).copy(lineHeight = 24.sp),
                    )
                    Spacer(Modifier.height(18.dp))
                }
                // Credits the source only when from is non-null.
                if (from != null) {
                    BasicText(
                        "from $from",
                        style = pixel(12.sp, Ink.mid),
                        modifier = Modifier.padding(top = 6.dp),
                    )
                }
            }
        }
    }
}

/*
 * Draws parts of an artist page: a big name boxed to its cap height, a dithered photo revealed
 * frame by frame, and graphics-layer helpers for a look effect and a fade. DitheredCells keys
 * frames on song, accent, dot count and print, reuses kept frames or produces new ones, then
 * animates a 0-to-1 value to step through them.
 */
// Lays the big name out in a box as tall as its cap height, shifted so the
// first baseline sits on the bottom edge of that box.
private fun MeasureScope.bigNameMeasure(size: Float, m: Measurable, c: Constraints): MeasureResult {
    // Height limits are lifted so the text is never squeezed; the box height is chosen afterwards.
    val p = m.measure(c.copy(minHeight = 0, maxHeight = Int.MAX_VALUE))
    val base = p[FirstBaseline]
    val cap = (size.sp.toPx() * 0.688f).toInt()
    // Shifting up by base minus cap puts the baseline on the bottom edge, e.g. base 60, cap 55
    // places it at y = -5.
    return layout(p.width, cap) { p.place(0, cap - base) }
}

// The dithered photograph: picks a cell grid for the larger side of the box,
// reuses frames already kept for the same key, and steps through the frames
// as `shown` runs from 0 to 1.
@Composable
private fun BoxWithConstraintsScope.DitheredCells(density: Density, print: Print, cover: Cover?, photo: Song) {
    val side = with(density) { maxOf(maxWidth, maxHeight).toPx() }
    val (cell, dots) = remember(side, density.density) { Dither.cells(side, density.density) }
    val born = remember { System.nanoTime() }
    // Stays null without a cover, so no frames are produced.
    val key = remember(cover, dots, print) {
        cover?.let { "${photo.id}|${photo.albumId}|$dots|${it.accent.value}|$print" }
    }
    val ready = remember(key) { key?.let { Dither.kept(it) } }
    val frames by produceState(ready, key) {
        // Already-kept frames skip regeneration.
        if (ready != null || cover == null || key == null) return@produceState
        ditherFrames(cover, ready, photo, born, dots, print, key)
    }
    // Starts at 1 when frames were kept, so they show at once without replaying.
    val shown = remember(photo.id, photo.albumId) { Animatable(if (ready != null) 1f else 0f) }
    LaunchedEffect(frames) {
        if (frames != null) shown.animateTo(1f)
    }
    // With 10 frames, shown 0.35 picks frame 3; shown 1 gives 10, clamped to 9.
    frames?.let { f ->
        Dots(f[(shown.value * f.size).toInt().coerceIn(0, f.size - 1)], cell, Modifier.fillMaxSize())
    }
}

// Clips the layer and applies the look's render effect, tinted by the cover's accent.
private fun GraphicsLayerScope.lookedLayer(look: Look, c: Cover, density: Float) {
    clip = true
    renderEffect = Effects.of(look, c.accent, density, 1f, size.width)
}

// Fades the X-ray layer in with `shown`.
private fun GraphicsLayerScope.xrayedLayer(shown: Animatable<Float, AnimationVector1D>) {
    alpha = shown.value
}

/*
 * Provides a private lazy-list item that pairs a caller-built shelf with a label.
 */
// Lays out a labelled shelf followed by a fixed-height spacer inside a column.
@Composable
private fun LazyItemScope.ArtistShelfItem(label: String, content: LazyListScope.() -> Unit) {
    // Column stacks its children in call order, so the label sits above the shelf.
    Column {
        Label(label)
        // The caller's builder is passed on unchanged.
        Shelf(content = content)
        // The trailing gap separates this item from the next one in the list.
        Spacer(Modifier.height(22.dp))
    }
}

// Keeps a close callback in the shared Reading.close slot for as long as a reader stays open.
@Composable
fun Reading(open: Boolean, onClose: () -> Unit) {
    // only an open reader hands its close callback to Reading
    DisposableEffect(open, onClose) {
        if (open) Reading.close = onClose
        // Clears the slot only when it still holds this exact callback by reference, so disposing
        // an old reader never erases a newer reader's callback.
        onDispose { if (Reading.close === onClose) Reading.close = null }
    }
}
