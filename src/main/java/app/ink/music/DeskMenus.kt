/*
 * Builds right-click context menus for a desktop Compose UI and starts the background work some
 * menu actions need. rightClick reports secondary-button presses, WithMenu stores that point and
 * shows MenuAt, and MenuAt places a focusable popup near the pointer, animates it in and calls
 * onClose only once its exit animation has finished. RecordMenu and ArtistMenu build grouped
 * label-to-action lists from library, loved and offline state. playTube, keepTube and playList
 * fetch songs on an IO scope and hand playback back to the Swing event thread.
 */
package app.ink.music

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.sp
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Keyed on Unit, so the loop is never restarted; it fires only on a press with the secondary
 * button held and reports the first change's position, local to the modified element, without
 * consuming the event.
 */
fun Modifier.rightClick(onAt: (Offset) -> Unit): Modifier =
    pointerInput(Unit) {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
                    event.changes.firstOrNull()?.let { onAt(it.position) }
                }
            }
        }
    }


@Composable
fun MenuAt(at: Offset, accent: Color, groups: List<List<Pair<String, () -> Unit>>>, onClose: () -> Unit) {
    // Starts hidden with target visible so the enter animation plays on first composition; close
    // later sets the target back to false.
    val vis = remember { MutableTransitionState(false).apply { targetState = true } }

    // runs the action, then lets the exit animation play before onClose
    fun close(then: () -> Unit = {}) {
        // The action runs immediately and hiding follows, so the caller's onClose only comes later
        // through the effect in MenuPopup.
        then()
        closeMenu(vis)
    }

    MenuPopup(at, vis, onClose) {
        // One running index across all groups, so groups of 4 and 2 pass rows 0 to 5 to
        // MenuWord.
        var row = 0
        // Empty groups are dropped before indexing, so a separator only ever sits between
        // two non-empty groups.
        groups.filter { it.isNotEmpty() }.forEachIndexed { gi, group ->
            if (gi > 0) Box(Modifier.padding(vertical = 8.dp).fillMaxWidth().height(1.dp).background(Ink.line))
            group.forEach { (label, run) ->
                MenuWord(label, Ink.ink, accent, row++) { close(run) }
            }
        }
    }
}

/** Hides a menu; its popup calls its onClose once the exit animation has finished. */
fun closeMenu(shown: MutableTransitionState<Boolean>) {
    shown.targetState = false
}

/**
 * The popup every menu stands in: placed beside [at] (local to the anchor), shown and hidden
 * through [vis], with [onClose] called once it has gone.
 */
@Composable
internal fun MenuPopup(at: Offset, vis: MutableTransitionState<Boolean>, onClose: () -> Unit, rows: @Composable () -> Unit) {
    // onClose waits until the transition is idle and hidden. At creation current is false but
    // target is true, so the state is not idle and this does not fire early.
    LaunchedEffect(vis.currentState, vis.isIdle) { if (vis.isIdle && !vis.currentState) onClose() }
    val margin = with(LocalDensity.current) { 6.dp.roundToPx() }

    val place = object : PopupPositionProvider {
        override fun calculatePosition(
            anchorBounds: IntRect,
            windowSize: IntSize,
            layoutDirection: LayoutDirection,
            popupContentSize: IntSize
        ): IntOffset {
            // at is local to the anchor, so the anchor's top-left is added. Example: window width
            // 1000, margin 6, wantedX 900, menu width 200 gives 1100 > 994, so x = 900 - 200 - 12
            // = 688. Any result below margin is then clamped up to margin.
            val wantedX = anchorBounds.left + at.x.toInt() + margin
            val wantedY = anchorBounds.top + at.y.toInt() + margin
            // flip to the other side of the pointer when the menu would run past the window edge
            return IntOffset(
                x = if (wantedX + popupContentSize.width > windowSize.width - margin)
                    wantedX - popupContentSize.width - margin * 2 else wantedX,
                y = if (wantedY + popupContentSize.height > windowSize.height - margin)
                    wantedY - popupContentSize.height - margin * 2 else wantedY
            ).let { IntOffset(it.x.coerceAtLeast(margin), it.y.coerceAtLeast(margin)) }
        }
    }

    // Being focusable lets Escape reach onKeyEvent; outside clicks, Escape and item clicks all go
    // through closeMenu, so every path animates out before onClose.
    Popup(
        popupPositionProvider = place,
        onDismissRequest = { closeMenu(vis) },
        properties = PopupProperties(focusable = true),
        onKeyEvent = {
            if (it.type == KeyEventType.KeyDown && it.key == Key.Escape) { closeMenu(vis); true } else false
        }
    ) {
        // Enters over 260 ms with a fade and a slide down from a fourteenth of its height above;
        // exits with a shorter 140 ms fade.
        AnimatedVisibility(
            visibleState = vis,
            enter = fadeIn(tween(260, easing = Motion.expo)) +
                    slideInVertically(tween(260, easing = Motion.expo)) { -it / 14 },
            exit = fadeOut(tween(140, easing = Motion.expo))
        ) {
            // Intrinsic max width makes the column as wide as its widest label, never under 180dp.
            Column(
                modifier = Modifier
                    .width(IntrinsicSize.Max)
                    .widthIn(min = 180.dp)
                    .background(Ink.black)
                    .border(1.dp, Ink.line)
                    .padding(horizontal = 18.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) { rows() }
        }
    }
}

/**
 * One menu line: the label in the pixel face, lit in [accent] while hovered, fading in after
 * the lines above it ([row] counts from the top).
 */
@Composable
fun MenuWord(label: String, color: Color, accent: Color, row: Int, modifier: Modifier = Modifier.fillMaxWidth(), onClick: () -> Unit) {
    val shown = remember { Animatable(if (Moves.less.value) 1f else 0f) }
    LaunchedEffect(Unit) { if (shown.value < 1f) showDropWord(row, shown) }
    val source = remember { MutableInteractionSource() }
    val over by source.collectIsHoveredAsState()
    BasicText(
        label,
        modifier.graphicsLayer { alpha = shown.value }.hoverable(source)
            .clickable(source, null, onClick = felt(onClick = onClick)).padding(vertical = 5.dp),
        style = pixel(14.sp, if (over) (if (accent == color) brighter(color) else accent) else color),
        maxLines = 1,
    )
}

/**
 * A song's menu at [at]: what to play, keep and open, and its link. [open] shows pages where the
 * caller keeps them, else through Nav. While [nowPlaying] the queue rows are left out, the song
 * being the one playing. [onSid], when given, takes the song out of the list it is shown in.
 * Copying the link keeps the menu up to say how it went, then closes it.
 */
@Composable
fun SongMenu(
    song: Song,
    open: ((Page) -> Unit)?,
    onSid: (() -> Unit)?,
    at: Offset,
    nowPlaying: Boolean = false,
    dismissMenu: () -> Unit,
) {
    val shown = remember { MutableTransitionState(false).apply { targetState = true } }
    val copying = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val loved by Loved.ids.collectAsState()
    val kept by Offline.kept.collectAsState()
    val accent = rememberCover(song, 300)?.accent ?: Ink.ink
    val go: (Page) -> Unit = open ?: { Nav.open(it) }
    val file = remember(song) { SongLink.file(song) }
    val groups = listOf(
        listOfNotNull(
            if (nowPlaying) null else "play next" to { Player.playNext(song) },
            if (nowPlaying) null else "add to queue" to { Player.add(song) },
            "play similar" to { Player.radioFrom(song) },
        ),
        listOfNotNull(
            (if (song.id in loved) "unlove" else "love") to { Loved.toggle(song) },
            "add to a playlist…" to { go(Page.AddTo(song)) },
            onSid?.let { "take out of the list" to it },
            if (!Offline.keepable(song)) null
            else if (song.id in kept) "not offline" to { Offline.remove(listOf(song.id)) }
            else "keep offline" to { Offline.keep(listOf(song)) },
        ),
        listOfNotNull(
            "artist" to { go(Page.Artist(song.artist.substringBefore(", "))) },
            if (song.album.isEmpty()) null else "record" to { go(Page.Record(song.albumId, song)) },
            "lyrics" to { go(Page.Words(song.title, song.artist)) },
            "other versions" to { go(Page.Version(song)) },
            file?.let { (if (Home.mac) "show in finder" else "show in folder") to { SongLink.reveal(it) } },
        ),
    )
    MenuPopup(at, shown, dismissMenu) {
        var row = 0
        groups.filter { it.isNotEmpty() }.forEachIndexed { gi, group ->
            if (gi > 0) Box(Modifier.padding(vertical = 8.dp).fillMaxWidth().height(1.dp).background(Ink.line))
            group.forEach { (label, run) -> MenuWord(label, Ink.ink, accent, row++) { run(); closeMenu(shown) } }
        }
        Box(Modifier.padding(vertical = 8.dp).fillMaxWidth().height(1.dp).background(Ink.line))
        // The link is looked up while the menu stays; the line says how it went.
        MenuWord(copying.value ?: "copy link", if (copying.value == null) Ink.ink else Ink.mid, accent, row) {
            if (copying.value == null) scope.launch(block = SongMenuCopyLink(song, copying, shown))
        }
    }
}

@Composable
fun RecordMenu(a: Album, at: Offset, onClose: () -> Unit) {
    // Collected as state so the labels recompose when loved or kept songs change.
    val loved by Loved.ids.collectAsState()
    val kept by Offline.kept.collectAsState()
    val songs = a.songs
    // An empty album is never all loved. The toggle acts on songs whose loved state equals
    // allLoved: all of them when unloving, only the unloved ones when loving, so the album ends
    // uniform.
    val allLoved = songs.isNotEmpty() && songs.all { it.id in loved }
    val toCache = songs.filter { Offline.keepable(it) }
    val first = songs.firstOrNull()
    // When the album has no first song there is no file, and the reveal entry is dropped by
    // listOfNotNull.
    val file = first?.let { SongLink.file(it) }
    val art = rememberCover(songs.firstOrNull(), 300)
    // The menu takes the cover's accent, falling back to Ink.ink when there is no art.
    val accent = art?.accent ?: Ink.ink

    // Each action is remembered on the data it captures, keeping the lambdas stable across
    // recompositions.
    val groups = listOf<List<Pair<String, () -> Unit>>>(
        listOf(
            "play" to remember(songs) { { Player.play(songs) } },
            "shuffle" to remember(songs) { { Player.play(songs.shuffled()) } },
            "add to queue" to remember(songs) { { songs.forEach { Player.add(it) } } },
            "play similar" to remember(songs) { { songs.firstOrNull()?.let { Player.radioFrom(it) } } }
        ),
        listOfNotNull(
            (if (allLoved) "unlove" else "love") to remember(songs, loved, allLoved) {
                { songs.filter { (it.id in loved) == allLoved }.forEach { Loved.toggle(it) } }
            },
            if (toCache.isNotEmpty()) {
                // When every keepable song is already kept, the entry removes them by id.
                // Otherwise keep receives the whole keepable list, including songs already kept.
                if (toCache.all { it.id in kept }) "not offline" to remember(toCache) {
                    { Offline.remove(toCache.map { it.id }) }
                }
                else "keep offline" to remember(toCache) { { Offline.keep(toCache) } }
            } else null
        ),
        listOfNotNull(
            "record" to remember(a) { { Nav.open(Page.Record(a.id)) } },
            "artist" to remember(a) { { Nav.open(Page.Artist(a.artist)) } },
            file?.let {
                (if (Home.mac) "show in finder" else "show in folder") to remember(it) { { SongLink.reveal(it) } }
            }
        )
    )
    MenuAt(at, accent, groups, onClose)
}


@Composable
fun ArtistMenu(name: String, at: Offset, onClose: () -> Unit) {
    val known by Library.songs.collectAsState()
    // Matches case-insensitively on album artist, or on the first comma-separated track artist,
    // trimmed, so "Ana, Bo" matches "ana".
    val songs = remember(known, name) {
        val who = name.lowercase()
        known.filter {
            it.albumArtist.lowercase() == who || it.artist.lowercase().substringBefore(",").trim() == who
        }
    }
    val accent = Ink.ink
    // With no songs the first group is empty and MenuAt skips it, leaving only "artist" with no
    // separator.
    val groups = listOf<List<Pair<String, () -> Unit>>>(
        if (songs.isNotEmpty()) {
            // play orders by year, album, disc, then track; play similar seeds radio from a random
            // song.
            listOf(
                "play" to remember(songs) { { Player.play(songs.sortedWith(compareBy({ it.year }, { it.album }, { it.disc }, { it.track }))) } },
                "shuffle" to remember(songs) { { Player.play(songs.shuffled()) } },
                "play similar" to remember(songs) { { songs.randomOrNull()?.let { Player.radioFrom(it) } } }
            )
        } else emptyList(),
        listOf(
            "artist" to remember(name) { { Nav.open(Page.Artist(name)) } }
        )
    )
    MenuAt(at, accent, groups, onClose)
}


@Composable
fun WithMenu(groups: () -> List<List<Pair<String, () -> Unit>>>, content: @Composable () -> Unit) {
    // null means closed: a right click sets the point and onClose clears it, removing MenuAt.
    // groups is re-read on each composition while open.
    var at by remember { mutableStateOf<Offset?>(null) }
    Box(Modifier.rightClick { at = it }) {
        content()
        at?.let { point -> MenuAt(point, Ink.ink, groups().filter { it.isNotEmpty() }, onClose = { at = null }) }
    }
}


/**
 * SupervisorJob keeps one failed launch from cancelling the others; IO suits the network and disk
 * fetches.
 */
private val _menus = CoroutineScope(SupervisorJob() + Dispatchers.IO)


fun playTube(a: TubeAlbum, shuffle: Boolean = false, next: Boolean = false): Job =
    _menus.launch {
        // An empty album ends the coroutine without touching the player.
        val full = YouTube.album(a).let { if (shuffle) it.shuffled() else it }.ifEmpty { return@launch }
        // Player calls run on the Swing event thread. With next, songs go to playNext
        // last-to-first, so if each lands right after the current song, [a, b, c] ends in order a,
        // b, c.
        SwingUtilities.invokeLater { if (next) full.reversed().forEach { Player.playNext(it) } else Player.play(full) }
    }


fun keepTube(a: TubeAlbum): Job =
    _menus.launch { YouTube.album(a).takeIf { it.isNotEmpty() }?.let { HereLists.make(a.title, it) } }


fun playList(id: String, shuffle: Boolean = false): Job =
    _menus.launch {
        // "ink:kept" means offline songs, a "here:" prefix means a local list (a missing one gives
        // nothing), and anything else is fetched from the server, where a failure becomes an empty
        // list.
        val songs = when {
            id == "ink:kept" -> Offline.songs()
            id.startsWith("here:") -> HereLists.of(id)?.songs.orEmpty()
            else -> runCatching { Server.playlist(id) }.getOrDefault(emptyList())
        }
        val ready = if (shuffle) songs.shuffled() else songs
        // An empty result leaves the player untouched.
        if (ready.isNotEmpty()) SwingUtilities.invokeLater { Player.play(ready) }
    }
