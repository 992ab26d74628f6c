/*
 * Edits a name in place: the field opens with the whole old name selected, and the result goes to
 * exactly one of onDone or onCancel. The focus handler and the key handler both end the edit
 * through done() or cancel(), and these share overState. Whichever path runs first decides the
 * outcome, and later triggers do nothing.
 */
package app.ink.music

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.basicMarquee
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.animation.core.KeyframesSpec
import androidx.compose.ui.graphics.GraphicsLayerScope
import java.time.LocalDate

// A text field that takes focus on entry, commits on Enter or when focus leaves,
// and cancels on Escape.
@Composable
internal fun RenameField(
    name: String,
    onDone: (String) -> Unit,
    size: TextUnit = 20.sp,
    onCancel: () -> Unit,
) {
    val valueState =
        remember {
            // The selection covers the whole name, so the first keystroke replaces it. For
            // example, "Song" starts with 0..4 selected.
            mutableStateOf(TextFieldValue(name, TextRange(0, name.length)))
        }
    val focus = remember { FocusRequester() }
    // Becomes true on the first focus gain and never resets, so focus loss can only commit after
    // focus was really held.
    var hadState by remember { mutableStateOf(false) }
    // Set once the rename has ended, so it ends only once.
    var overState by remember { mutableStateOf(false) }
    // Requesting focus may throw if the field is not attached yet.
    LaunchedEffect(Unit) {
        runCatching { focus.requestFocus() }
    }
    // The local functions below read this delegate, so they always see the latest edited text.
    var value by valueState

    fun cancel() {
        if (overState) return
        overState = true
        onCancel()
    }

    fun done() {
        if (overState) return
        overState = true
        // The text is trimmed before comparing, so " Song " with name "Song" counts as unchanged
        // and ends as a cancel. onDone only ever receives a non-empty, different name.
        val text = value.text.trim()
        if (text.isEmpty() || text == name) onCancel() else onDone(text)
    }

    val ink = Ink.ink
    BasicTextField(
        value = value,
        onValueChange = { value = it },
        textStyle = headline(size),
        singleLine = true,
        cursorBrush = SolidColor(ink),
        modifier =
            Modifier.fillMaxWidth().focusRequester(focus).typing()
                .onFocusChanged { f ->
                    if (f.isFocused) {
                        hadState = true
                    // Only a field that had focus and then let go commits:
                    // when focus first arrives it has not had it yet.
                    } else if (hadState) {
                        // After Enter or Escape has already ended the edit, the focus loss that
                        // follows reaches this call but returns early because of overState.
                        done()
                    }
                }
                .onPreviewKeyEvent { k ->
                    if (k.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Returning true consumes Enter and Escape before the text field sees them.
                    // Every other key passes through with false.
                    when (k.key) {
                        Key.Enter -> {
                            done()
                            true
                        }
                        Key.Escape -> {
                            cancel()
                            true
                        }
                        else -> false
                    }
                },
    )
}

/*
 * Lays out the first album as a wide tile, with up to two rows of equal smaller album tiles to its
 * right. A shared words state feeds into both tile widths. Every tile gets a callback that opens
 * Page.Record for its album's id.
 */
// Lays out the leading album as a large tile, beside a column holding up to two rows
// of smaller album tiles.
@Composable
internal fun BoxWithConstraintsScope.listenContent(
    first: List<Album>,
    open: (Page) -> Unit,
) {
    val minTile = 160.dp
    val gap = 20.dp
    // Gives the number of 160dp columns that fit, with a floor of five. For example, 1000dp gives
    // 1020/180 = 5.67, so cols is 5 and beside is 3.
    val cols = ((maxWidth + gap) / (minTile + gap)).toInt().coerceAtLeast(5)
    val beside = cols - 2
    val density = LocalDensity.current
    // Starts at 64dp and is passed to wordsSizeChanged with each small tile's measured size.
    val words = remember { mutableStateOf(64.dp) }
    // Chosen so that big, beside tiles and their gaps add up to exactly maxWidth.
    val tile = (maxWidth - gap * (beside + 1) - words.value) / (beside + 2)
    val big = tile * 2 + gap + words.value

    Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
        first.firstOrNull()?.let { RecordTile(it, Modifier.width(big)) { open(Page.Record(it.id)) } }
        Column(verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.Start) {
            // Skips the big album and keeps at most two rows. Chunking can leave the last row
            // short.
            first.drop(1).take(beside * 2).chunked(beside).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                    row.forEach { album ->
                        RecordTile(
                            album,
                            Modifier.width(tile).onSizeChanged { wordsSizeChanged(density, words, it) },
                        ) { open(Page.Record(album.id)) }
                    }
                }
            }
        }
    }
}

/*
 * Draws a square mix tile and supplies small helpers for lists: setters that write into shared
 * MutableState and key builders for lazy list items. The tile layers optional artwork, a large
 * mark and the album title inside a black square, with the artist line below it.
 */
// Text colour drawn over album artwork.
private val ON_ART = Color(0xFFF6F1E9)

/**
 * The column is 170 dp wide, and the box fills that width at a 1:1 ratio, so the artwork area is
 * always a 170 dp square.
 */
@Composable
internal fun MixTileBody(onClick: () -> Unit, a: TubeAlbum, mark: String, pic: Song?) {
    val source = remember { MutableInteractionSource() }
    // Because indication is null, no press highlight is drawn, but a tap still runs onClick after
    // it is passed through felt.
    Column(Modifier.width(170.dp).clickable(interactionSource = source, indication = null, onClick = felt(onClick = onClick))) {
        Box(Modifier.fillMaxWidth().aspectRatio(1f).background(Color.Black)) {
            pic?.let { Mono(it, Modifier.fillMaxSize()) }
            // Shorter marks get a larger type size.
            val style = headline(
                when {
                    // For example, a 6-character mark fails the first two tests and gets 26 sp,
                    // while an 8-character mark falls through to 22 sp.
                    mark.length <= 2 -> 68.sp
                    mark.length <= 5 -> 36.sp
                    mark.length <= 7 -> 26.sp
                    else -> 22.sp
                },
                ON_ART
            )
            BasicText(mark, Modifier.padding(start = 10.dp, top = 8.dp), style = style)
            // The title is upper-cased, pinned to the bottom-left corner and cut with an ellipsis
            // after three lines.
            BasicText(
                a.title.uppercase(),
                Modifier.align(Alignment.BottomStart).padding(10.dp),
                style = headline(16.sp, ON_ART),
                overflow = TextOverflow.Ellipsis,
                maxLines = 3
            )
        }
        Spacer(Modifier.height(8.dp))
        // An empty artist is shown as "mix"; the text is lower-cased and kept to a single line.
        BasicText(a.artist.ifEmpty { "mix" }.lowercase(), style = pixel(12.sp, Ink.mid), overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}

private fun knowMeWhere(w: String, where: MutableState<String>) { where.value = w }
private fun knowMeName(name: MutableState<String>, it: String) { name.value = it }

/**
 * The key is the pick's from, artist and title joined with no separator.
 */
private fun shownKey(it: Picks.Shown): Any = it.pick.from + it.pick.artist + it.pick.title

private fun newFromYoursShelf(list: List<Picks.Shown>, open: (Page) -> Unit, scope: LazyListScope) {
    // Keying each row by shownKey lets the lazy list keep item state when the list order changes.
    scope.items(list, key = { shownKey(it) }) { s ->
        ShelfItem(s, open)
    }
}

// Stable key for each picked-for-you item.
private fun pickedKey(it: ForYou.Placed<Picks.Shown>): String = "fy" + Curation.key(it.item.pick)

/*
 * Builds Compose pieces for a music listening screen: a lazy list of picked-for-you tiles, a
 * labelled horizontal shelf of albums with per-album action menus, and the menu, click and rename
 * handlers for playlist rows. Every tap reports a Page through the open callback. Playlist rows
 * share a renaming MutableState and a LongArray timestamp with these handlers, and deletions also
 * update ListPicking.picked.
 */
/**
 * Emits one lazy item per placed pick, keyed by pickedKey; a stretch, further from your taste,
 * says so under its tile. Tapping a tile plays the pick or opens its record.
 */
private fun LazyListScope.pickedForYou(
    list: List<ForYou.Placed<Picks.Shown>>,
    open: (Page) -> Unit,
    taste: State<Taste?>,
) {
    items(list, key = { pickedKey(it) }) { placed ->
        Column {
            ShelfItem(placed.item, open)
            if (placed.stretch) BasicText("a stretch", Modifier.padding(top = 2.dp), pixel(12.sp, Ink.dim))
        }
    }
}

/**
 * Puts the whole shelf in a single lazy item; inside it albums are keyed by id, and lazy lists
 * need those keys to be unique.
 */
private inline fun LazyListScope.records(label: String, line: String, albums: List<Album>, crossinline open: (Page) -> Unit) {
    item {
        Column {
            Section(label.uppercase(), line)

            Shelf { items(albums, key = { it.id }) { a ->
                // The menu opens the record or keeps its songs on this computer.
                WithMenu({ listOf(listOf("open" to { open(Page.Record(a.id)) }, "keep offline" to { Offline.keep(a.songs) })) }) {
                    RecordTile(a, Modifier.width(128.dp)) { open(Page.Record(a.id)) }
                }
            } }
        }
    }
}

// The playlist's menu in three groups: opening and playing, list actions, and deleting.
// Lists made here can be renamed, duplicated and saved; others are renamed only when served.
internal fun listRowMenu(
    onClick: () -> Unit,
    here: Boolean,
    p: Server.Playlist,
    renaming: MutableState<Boolean>,
    served: Boolean,
): List<List<Pair<String, () -> Unit>>> = listOf(
    listOf(
        "open" to onClick,
        "play" to { playList(p.id) },
        "shuffle" to { playList(p.id, true) },
    ),
    if (here) listOf(
        "rename" to { renaming.value = true },
        "duplicate" to { duplicateAsYours(p); Unit },
        "save as .inkmusic" to {
            // Exports only when HereLists finds the list; otherwise nothing is saved. The trailing
            // Unit fits the lambda to the pair's type.
            HereLists.of(p.id)?.let { ListOut.save(it.name, "inkmusic", ListOut.inkmusic(it.name, it.songs)) }
            Unit
        },
    ) else listOfNotNull(
        if (served) "rename" to { renaming.value = true } else null,
        "duplicate as your list" to { duplicateAsYours(p); Unit },
    ),
    if (here) listOf("delete list" to {
        HereLists.delete(p.id)
        // Also removes the id from the picked set, so a deleted list does not stay selected.
        ListPicking.picked.value -= p.id
    }) else emptyList(),
)

// Ignored while renaming and within 400 ms of a click already handled
internal fun listRowClick(handled: LongArray, onClick: () -> Unit, renaming: MutableState<Boolean>) {
    // handled[0] holds the last handled click time: with handled[0] at 1000, a click at 1300 is
    // dropped and one at 1400 goes through.
    if (!renaming.value && System.currentTimeMillis() - handled[0] >= 400L) {
        // Selection is cleared before the click action runs.
        ListPicking.clear()
        onClick()
    }
}

internal fun listRowRenamed(p: Server.Playlist, renaming: MutableState<Boolean>, name: String) {
    renameList(p.id, name)
    // Rename mode ends only after renameList returns.
    renaming.value = false
}

/*
 * Draws two kinds of cell content inside a caller's BoxWithConstraints scope, deriving font size
 * from the cell's max width so the text scales with the cell. It also defines a heartbeat pulse:
 * keyframes for a Float animation, and a layer helper that applies the animated value as a uniform
 * scale.
 */
@Composable internal fun LetteredContent(name: String, scope: BoxWithConstraintsScope) {                                     // font size follows the cell width
    val density = LocalDensity.current
    // At 15% of the width, a 200dp cell gives a 30sp font.
    val fontSp = with(density) { (scope.maxWidth * 0.15f).toSp() }
    // Line height is set just above the font size, and the text is capped at four lines with an
    // ellipsis.
    BasicText(
        name.uppercase(),
        modifier = with(scope) { Modifier.align(Alignment.BottomStart) }.padding(12.dp),
        style = headline(fontSp).copy(lineHeight = fontSp * 1.02f),
        maxLines = 4,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable internal fun YearArtContent(gone: Float, now: LocalDate, scope: BoxWithConstraintsScope) {
    Box(Modifier.fillMaxWidth().height(2.dp).background(Ink.line)) {           // progress bar through the year
        // The inner box's width is gone times the bar's width, so gone = 0.25 fills a quarter of
        // the bar.
        Box(Modifier.fillMaxWidth(gone).fillMaxSize().background(Ink.ink))
    }
    val density = LocalDensity.current
    // At twice the lettered ratio, a 200dp cell gives 60sp.
    val fontSp = with(density) { (scope.maxWidth * 0.3f).toSp() }
    Column(with(scope) { Modifier.align(Alignment.BottomStart) }.padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        BasicText(
            "${now.year}",
            style = headline(fontSp).copy(lineHeight = fontSp),
            maxLines = 1,
        )
    }
}

private fun KeyframesSpec.KeyframesSpecConfig<Float>.heartbeatKeyframes() {
    // After 520 ms the value moves toward the animation target for the rest of the 1500 ms period.
    durationMillis = 1500
    1f at 0
    1.07f at 120                                                                       // first beat
    1f at 250
    1.04f at 360                                                                       // second, softer
    1f at 520
}

private fun GraphicsLayerScope.heartbeatLayer(scale: State<Float>) {
    // Reading scale.value inside the layer block lets changes update the layer without
    // recomposing.
    scaleX = scale.value; scaleY = scale.value
}
