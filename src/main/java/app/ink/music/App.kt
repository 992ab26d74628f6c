/*
 * The app's root. The rail (or the folded rail), the place on show from Nav.place with the stack
 * of Nav.pages over it, and the now-playing column beside it or the bar along the foot. Only the
 * top page is drawn; each page's scroll comes back through PageScroll. The player page takes the
 * whole window. The window's keys (Settings.KEYS) land in key, which the window calls.
 */
package app.ink.music

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.lerp
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp

object App {
    /** Less motion asked for: entrances show at once. */
    val ms: Boolean get() = Moves.less.value

    /** The window's keys, as Settings.KEYS lists them; ctrl is cmd on a Mac. */
    fun key(k: KeyEvent): Boolean {
        if (SpaceKeyToggle(k)) return true
        if (k.type != KeyEventType.KeyDown) return false
        val ctrl = if (Home.mac) k.isMetaPressed else k.isCtrlPressed
        val shift = k.isShiftPressed
        val n = Player.now.value
        if (!ctrl) return when {
            EscapeKeyFoldHandler { if (Picking.picked.value.isNotEmpty()) Picking.clear() else back() }(k) -> true
            Typing.on -> false
            k.key == Key.DirectionRight && n != null -> { Player.seek(Player.position.value + 10_000); true }
            k.key == Key.DirectionLeft && n != null -> { Player.seek((Player.position.value - 10_000).coerceAtLeast(0)); true }
            k.key == Key.DirectionUp -> { Player.volume(Player.volume.value + 5); true }
            k.key == Key.DirectionDown -> { Player.volume(Player.volume.value - 5); true }
            else -> false
        }
        val place = listOf(Key.One, Key.Two, Key.Three, Key.Four, Key.Five, Key.Six, Key.Seven, Key.Eight).indexOf(k.key)
        when {
            place >= 0 -> Nav.go(PLACES[place])
            k.key == Key.DirectionRight -> Player.next()
            k.key == Key.DirectionLeft -> Player.previous()
            k.key == Key.S -> Player.shuffle()
            k.key == Key.R -> Player.repeat()
            k.key == Key.F && shift -> Nav.player(true)
            k.key == Key.F -> Nav.find()
            k.key == Key.Comma -> Nav.open(Page.Settings)
            k.key == Key.Y -> Nav.open(Page.Year)
            k.key == Key.LeftBracket -> back()
            k.key == Key.Zero -> Nav.player()
            k.key == Key.M && shift -> Mini.open()
            k.key == Key.L -> { Lyrics.toggle(); if (Lyrics.on.value && Nav.pages.lastOrNull() != Page.Playing) Nav.player() }
            k.key == Key.U -> Nav.open(Page.Queue)
            k.key == Key.P -> Nav.open(Page.PlayOn)
            k.key == Key.Backslash && shift -> RailFold.set(!RailFold.on.value)
            k.key == Key.Backslash -> Tuck.set(!Tuck.on.value)
            k.key == Key.Equals || k.key == Key.Plus -> Size.bigger()
            k.key == Key.Minus -> Size.smaller()
            else -> return false
        }
        return true
    }

    /** Back one page; with none left, out of full screen. */
    private fun back() { if (Nav.pages.isEmpty()) { if (Win.full) Win.full(false) } else Nav.back() }
}

@Composable
fun App() {
    val welcome by Welcome.showing.collectAsState()
    if (welcome) {
        Box(Modifier.fillMaxSize().background(Ink.black)) { WelcomeFlow() }
        return
    }
    val folded by RailFold.on.collectAsState()
    val tucked by Tuck.on.collectAsState()
    val picked by Picking.picked.collectAsState()
    val pages = Nav.pages
    // the kept scrolls follow the stack: a page that left it loses its own
    LaunchedEffect(pages.toList()) { stackPages(pages) }
    val top = pages.lastOrNull()
    val first = Places.shown().first()
    // space reaches the player before a focused word or button takes it as a click
    BoxWithConstraints(Modifier.fillMaxSize().background(Ink.black).takesDrops().onPreviewKeyEvent(SpaceKeyToggle)) {
        val frame = frameOf(maxWidth)
        if (top == Page.Playing) Shown(pages.size - 1, top)
        else Column(Modifier.fillMaxSize()) {
            Row(Modifier.weight(1f).fillMaxWidth()) {
                // the places fold away and come back in a slide, from the rail to the wordmark
                val fold = remember { Animatable(if (folded) 1f else 0f) }
                val shut = rememberUpdatedState(folded || frame == Frame.NARROW)
                LaunchedEffect(shut.value) { animateRailFold(fold, shut) }
                Box(Modifier.width(lerp(RAIL, FOLDED, fold.value)).fillMaxHeight().clipToBounds()) {
                    if (fold.value < 1f) Box(Modifier.graphicsLayer { alpha = 1f - fold.value }) {
                        Rail(Nav.place, { Nav.go(it) }, { Nav.find() }, { Nav.open(Page.Settings) })
                    }
                    if (fold.value > 0f) Box(Modifier.graphicsLayer { alpha = fold.value }) { FoldedRail { Nav.go(first) } }
                }
                Box(Modifier.weight(1f).fillMaxHeight().padding(top = TOP)) {
                    if (top == null) Place(Nav.place) else Shown(pages.size - 1, top)
                }
                if (!tucked && frame != Frame.NARROW) NowColumn({ Tuck.set(true) }, Nav::open)
            }
            if (tucked || frame == Frame.NARROW) FootBar(frame != Frame.NARROW)
            // what a paired phone plays while nothing plays here
            remoteNow()?.let { o -> RemoteBar(o, { Nav.open(Page.Artist(it)) }) }
        }
        AnimatedVisibility(
            picked.isNotEmpty(), Modifier.align(Alignment.BottomCenter).padding(bottom = 24.dp),
            enter = fadeIn(tween(260, easing = Motion.expo)) + slideInVertically(tween(260, easing = Motion.expo)) { it / 2 },
            exit = fadeOut(tween(140, easing = Motion.expo)) + slideOutVertically(tween(140)) { it / 2 },
            content = AppContents.Main.pickBarContent,
        )
        DropHint()
        SizeShown()
    }
}

/** A place, at the bottom of the stack; its scroll is kept under its name. */
@Composable
private fun Place(place: String) {
    val open: (Page) -> Unit = Nav::open
    CompositionLocalProvider(LocalPageKey provides "place:$place") {
        when (place) {
            "listen" -> ListenPage(open)
            "ink" -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(start = SIDE, top = 6.dp, end = SIDE, bottom = 32.dp), Arrangement.spacedBy(28.dp)) {
                InkWeekly()
                InkMoodsShelf()
                InkRadio(Picks.onAir.collectAsState().value)
                FestivalsShelf(open)
            }
            "albums" -> AlbumsPlace(open)
            "artists" -> ArtistsPlace(open)
            "songs" -> SongsPlace(open)
            "radio" -> RadioTab()
            "podcasts" -> PodcastsTab(open)
            "lists" -> ListsTiles(open)
            else -> ListenPage(open)
        }
    }
}

/** The page on top of the stack, at its place [i], fading in over the one before. */
@Composable
private fun Shown(i: Int, top: Page) {
    AnimatedContent(
        i to top,
        Modifier.fillMaxSize(),
        transitionSpec = {
            if (App.ms) fadeIn(tween(0)) togetherWith fadeOut(tween(0))
            else fadeIn(tween(260, 60, Motion.expo)) togetherWith fadeOut(tween(140))
        },
        label = "page",
    ) { (at, p) ->
        CompositionLocalProvider(LocalPageKey provides "$at:${p.hashCode()}") { PageOf(p) }
    }
}

/** Each page with its composable; open pushes, close goes back one. */
@Composable
private fun PageOf(p: Page) {
    val open: (Page) -> Unit = Nav::open
    val close: () -> Unit = { Nav.back() }
    when (p) {
        is Page.Artist -> ArtistPage(p.name, p.id, open, close)
        is Page.Smart -> SmartPage(p.id, open, close)
        is Page.Tube -> TubePage(p.album, open, close)
        is Page.List -> ListPage(p.id, p.name, open, close)
        is Page.Record -> RecordPage(p.id, p.song, open, close)
        is Page.Words -> WordsPage(p.title, p.artist, close)
        is Page.AddTo -> AddToPage(p.song, close, close)
        is Page.Version -> VersionPage(p.song, close)
        is Page.AddToMany -> AddToPage(p.songs, { Picking.clear(); close() }, close)
        is Page.Show -> ShowPage(p.feed, p.first, open, close)
        Page.Year -> YearPage(open, close)
        Page.ChartsAll -> ChartsPage(open, close)
        is Page.Chart -> ChartPage(p.chart, open, close)
        Page.NewReleases -> NewReleasesPage(open, close)
        Page.Import -> Column(Modifier.fillMaxSize()) { Close(close); ImportPage(open) }
        Page.AllMoods -> AllMoodsPage(open, close)
        is Page.Mood -> MoodPage(p.mood, open, close)
        is Page.Festival -> FestivalPage(p.name, open, close)
        is Page.SmartEdit -> SmartEditPage(p.id, open, close)
        Page.Queue -> QueuePage(open, close)
        Page.Playing -> PlayingPage(open, close)
        Page.Find -> FindPage(open, close)
        Page.Settings -> SettingsPage(open, close)
        Page.PlayOn -> PlayOnPage(close)
        is Page.SpotifyList -> SpotifyListPage(p.item, close)
        is Page.Watch -> WatchPage(p.clip, p.list, open, close)
    }
}

/** One of the lists kept here, as the page that shows it. */
fun MinePage(id: String): Page = Page.List(id, HereLists.of(id)?.name.orEmpty())
