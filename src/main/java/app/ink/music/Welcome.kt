/*
 * Decides whether the welcome shows from a marker file in Home.dir; finish hides it and writes the
 * markers.
 */
package app.ink.music

import androidx.compose.animation.AnimatedContent
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.State
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sign
import kotlin.math.sin
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.foundation.clickable
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import java.util.Locale
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.produceState
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope
import org.json.JSONObject
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.runtime.key
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.ui.unit.Dp
import androidx.compose.runtime.snapshots.SnapshotStateList

// The first-run welcome, shown until [finish] records that it was seen.
internal object Welcome {
    private val said = File(Home.dir, "welcomed")
    val showing = MutableStateFlow(!said.exists())

    fun finish() {
        showing.value = false
        // If this write fails, the welcome still hides now but shows again on the next launch.
        runCatching { said.writeText("") }
        // Mark the rail pairing hint as already shown too.
        runCatching { File(Home.dir, "rail-pair-shown").writeText("") }
        // Stop any account sign-in that is still running.
        TubeAccount.stop()
    }
}

/*
 * Lays out a full-screen step page as a padded column: a back pixel, a large heading, the caller's
 * body and a footer row. The fill flag decides whether spare height goes to the body or to spacers
 * around it.
 */
/** One step: a back pixel top-left, a display heading, its content, then the footer. */
@Composable
private fun StepFrame(
        heading: String,
        onBack: () -> Unit,
        foot: @Composable RowScope.() -> Unit,
        /** Stretch the body to fill the page. */
        fill: Boolean = false,
        body: @Composable () -> Unit,
) {
    Column(
            Modifier.fillMaxSize().padding(horizontal = 64.dp, vertical = 56.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
    ) {
        Pixel(FOLD_LEFT, "back", Ink.mid, Modifier.padding(bottom = 24.dp), 4.dp, onBack)
        // Without fill, this spacer and the 1.3-weight one below split spare height 1:1.3, so
        // 230dp spare gives 100dp above the heading and 130dp below the body.
        if (!fill) Spacer(Modifier.weight(1f))
        BasicText(heading, style = headline(56.sp).copy(lineHeight = 60.sp))
        Spacer(Modifier.height(32.dp))
        if (fill) {
            // With fill, the body takes all spare height and the heading sits right under the back
            // pixel.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) { body() }
        } else {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) { body() }
            // Push short contents up toward the heading.
            Spacer(Modifier.weight(1.3f))
        }
        Spacer(Modifier.height(20.dp))
        // The footer always ends the column, 20dp below the body or its trailing spacer.
        Row(verticalAlignment = Alignment.CenterVertically) { foot() }
    }
}

/*
 * Builds a welcome screen split in two: the left half stacks the wordmark and a clickable continue
 * word, and the right half shows an animated field of song portraits. Drift reads the library once
 * through the lazy faces list, starts one endless radian clock and hands its State to DriftField.
 * DriftField reads that value during composition, so every tick recomposes the field. It turns the
 * clock into offsets, scales and alphas for thirty crumbs and every portrait, and each result
 * passes through DriftPiece to Pop, which applies them as a graphics layer.
 */
// Hello — a split screen. Left: the wordmark, the subtitle, the continue prompt.
// Right: the drifting portraits.
@Composable
private fun Hello(onNext: () -> Unit) {
    Row(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.weight(1f).fillMaxHeight().padding(horizontal = 64.dp, vertical = 56.dp),
        ) {
            // The weighted spacers above and below split the leftover height equally, so the text
            // block sits vertically centred in the column.
            Spacer(Modifier.weight(1f))
            BasicText("INK", style = headline(160.sp).copy(lineHeight = 152.sp))
            BasicText("MUSIC", modifier = Modifier.padding(start = 6.dp, top = 4.dp), style = pixel(56.sp))
            Spacer(Modifier.height(48.dp))
            Word(
                "CONTINUE",
                headline(44.sp),
                Modifier,
                12.dp,
                onClick = onNext,
            )
            Spacer(Modifier.weight(1f))
        }
        Drift(Modifier.weight(1f).fillMaxHeight())
    }
}

// Every song that has a portrait, shuffled once.
private val faces: List<Song> by lazy {
    // Any failure while reading the library yields an empty list, and Drift then draws nothing;
    // because the value is lazy, the shuffle happens once and every later composition shows the
    // same order.
    try { Library.songs.value.filter { it.album.isNotEmpty() }.distinctBy { it.albumId }.shuffled().take(40) } catch (_: Throwable) { emptyList() }
}

// The drifting backdrop: an empty box when there are no portraits, otherwise one
// slow infinite turn (a full radian circle every two minutes) drives the whole field.
@Composable
private fun Drift(modifier: Modifier) {
    val all = faces
    if (all.isEmpty()) {
        // Keeps the weighted space, so the left column still takes only half the row.
        Box(modifier)
        return
    }
    val t = rememberInfiniteTransition("drift")
    // Runs linearly from 0 to 2π over 120 seconds, then starts again at 0.
    val run = t.animateFloat(
        0f, 2f * PI.toFloat(),
        infiniteRepeatable(tween(120000, easing = LinearEasing)),
        label = "run",
    )
    // Centre alignment places every child at the middle, so the offsets computed below are
    // measured from the centre; clipping hides pieces pushed past the edges.
    BoxWithConstraints(modifier.clipToBounds(), contentAlignment = Alignment.Center) {
        DriftField(run, all)
    }
}

// The carousel. One value, the radian of the run, drives the entire ring.
@Composable
private fun BoxWithConstraintsScope.DriftField(
    run: State<Float>,
    all: List<Song>,
) {
    // the ellipse the pieces stand on
    val breadthW = with(LocalDensity.current) { (maxWidth * 0.5f).toPx() }
    val breadthH = with(LocalDensity.current) { (maxHeight * 0.72f).toPx() }
    val spin = 3.4f
    val tilt = 0.962f
    val golden = 0.618f

    // thirty crumbs orbiting slowly among and around the portraits
    val crumbClock = run.value * 0.05f
    repeat(30) { i ->
        val cH = i * PI.toFloat() * 2f * golden
        val rH = 1.25f + (i % 7) * 0.08f
        val ax = cos(crumbClock + cH) * breadthW * rH * 0.92f
        val ay = sin(crumbClock * 0.4f + cH) * breadthH * rH * 0.74f
        // stay clear of the middle band
        if (ax < -140f || ax > 140f)
            DriftPiece(all[i % all.size], IntOffset(ax.roundToInt(), ay.roundToInt()), 1f, 1f, run.value, tilt)
    }

    all.forEachIndexed { i, song ->
        val phi = i * 2f * PI.toFloat() * golden
        val moving = sin(run.value + phi)
        // only the rising half of the swing is shown
        val intensity = max(0f, moving) * sign(moving).coerceAtLeast(0f)
        val pH = 2.0f + (i % 5) * 0.06f
        if (intensity > 0f) {
            // The position depends only on the index, not on the run, so a portrait stays put and
            // only pulses in scale; for i = 1, phi·spin ≈ 13.20 and cos ≈ 0.80, so x ≈ 0.80 ×
            // breadthW × 2.06 × 0.86 ≈ 1.42 × breadthW.
            DriftPiece(song, IntOffset((cos(phi * spin) * breadthW * pH * 0.86f).roundToInt(),
                (sin(phi * spin) * breadthH * pH * 0.6f).roundToInt()),
                grow = intensity, stretch = spin.coerceAtLeast(1f), cross = run.value, tilt = tilt)
        }
    }
}

// One piece carried by the ellipse; hands it to Pop.
@Composable
private fun DriftPiece(
    model: Any?,
    point: IntOffset,
    grow: Float,
    stretch: Float,
    cross: Float,
    tilt: Float,
) {
    Pop(point, model, grow, stretch, cross, tilt)
}

/**
 * Moves the layer from the centre by point and scales it about its middle by grow. It tilts the
 * layer by tilt degrees one way right of centre and the other way left of centre, with no tilt at
 * x 0.
 */
@Composable
private fun Pop(
    point: IntOffset,
    model: Any?,
    grow: Float,
    stretch: Float,
    cross: Float,
    tilt: Float,
) {
    Box(Modifier.graphicsLayer { translationX = point.x.toFloat(); translationY = point.y.toFloat(); scaleX = grow; scaleY = grow; alpha = 1f; rotationZ = sign(point.x.toFloat()) * tilt; transformOrigin = TransformOrigin(0.5f, 0.5f) }) {
        CoverOf(model as? Song, (model as? Song)?.album.orEmpty(),
            Modifier.size(180.dp * stretch)
                .clip(RoundedCornerShape(24.dp))
                .background(Color(0xFFF2F2F0)), 320)
    }
}

/*
 * Two welcome-flow screens built on StepFrame. PhoneStep makes sure a pairing code has been
 * requested, shows the code and link, and moves on by itself through onPaired once SyncHub reports
 * any peer. MusicStep splits the library's songs into local and server counts and passes them, the
 * folder state, the server account and a shared show-server toggle to the list.
 */
// The PhoneStep and MusicStep welcome screens.
// Members used here that are declared in the rest of the file:
// private fun musicStepSongs(songs: State<List<Song>>): List<Song>
// @Composable private fun phoneStepBody(paired: Boolean, onSkip: () -> Unit, stepFrame: RowScope)
// @Composable private fun phoneStepLinks(paired: Boolean, link: State<String?>, code: State<String?>)
// @Composable private fun musicStepBody(onNext: () -> Unit, stepFrame: RowScope)
// @Composable private fun musicStepList(files: Int, at: State<*>, server: MutableState<Boolean>, account: State<*>, fromServer: Int)
// @Composable private fun StepFrame(title: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit, flag: Boolean = ..., content: @Composable () -> Unit)
@Composable private fun PhoneStep(onPaired: () -> Unit, onSkip: () -> Unit, onBack: () -> Unit) {
    // Ensure a pairing code exists up front
    LaunchedEffect(Unit) { if (TubeAccount.code.value == null) TubeAccount.await() }
    val code = TubeAccount.code.collectAsState()
    val link = TubeAccount.link.collectAsState()
    val peers = SyncHub.peers.collectAsState()
    // Any single peer counts as paired, and an empty peer list keeps the screen waiting.
    val paired = peers.value.isNotEmpty()
    // As soon as another device of ours joins, move on by itself
    LaunchedEffect(paired) { if (paired) { kotlinx.coroutines.delay(1400); onPaired() } }
    // If the code still isn't here, ask for it again
    LaunchedEffect(code.value) {
        // This effect is keyed on code.value, so it runs on first composition, where it can
        // overlap the effect above, and again whenever the code changes; it is skipped once a peer
        // exists.
        if (code.value == null && !paired) { kotlinx.coroutines.delay(500); TubeAccount.await() }
    }
    // The title shows PAIRED during the 1400 ms pause before onPaired fires.
    StepFrame(if (paired) "PAIRED" else "ON YOUR PHONE TOO?", onBack,
        { phoneStepContent(paired, onSkip) }) {
        phoneStepContent(paired, link, code)
    }
}

@Composable private fun MusicStep(onBack: () -> Unit, onNext: () -> Unit) {
    val songs = Library.songs.collectAsState()
    val folder = Library.folderAt.collectAsState()
    val server = Server.account.collectAsState()
    // Remembered so the toggle survives recomposition; musicStepList receives it as MutableState
    // and can change it.
    val showServer = remember { mutableStateOf(false) }
    // Each song from musicStepSongs goes into one of the two counts by its server flag: 10 songs
    // with 3 flagged give local 7 and inTheCloud 3.
    val local = songs.value.count { !it.server }
    val inTheCloud = songs.value.count { it.server }

    StepFrame(
        "WHERE'S YOUR MUSIC?",
        onBack,
        { musicStepNext(onNext) },
    ) {
        // Arguments are positional, so showServer binds to server and the account state binds to
        // account.
        MusicStepContent(
            local,
            folder,
            showServer,
            server,
            inTheCloud,
        )
    }
}

/*
 * Shows an onboarding step asking which artists the user likes. LikeStep reads songs from Library,
 * ranks their artists, merges them with the fallback list and shows them with the genre words in
 * LikeStepRow inside StepFrame, whose DONE button unlocks once a choice exists.
 */
/** Common artists as a fallback ranking when the library is small/unknown. */
private val OFFERED = listOf(
    "سامي الورد", "خالد عبدالرحمن", "محمد عبده", "عبادي الجوهر", "أبو بكر سالم",
    "راشد الماجد", "أصالة نصري", "ماجدة الرومي", "فيروز", "أم كلثوم",
    "عبدالحليم حافظ", "وائل كفوري", "نانسي عجرم", "عمرو دياب", "تامر حسني",
    "ليان الفجر", "عايض", "هادي النسيم", "زياد الموج", "ريم الضياء"
)

@Composable
private fun LikeStep(onBack: () -> Unit, onDone: () -> Unit) {
    // Rank the artists the USER actually has in their library (most songs first), then
    // pad with common artists; blank and "Unknown" artists are skipped.
    val songs by Library.songs.collectAsState()
    // Recomputed only when songs changes. A song credited "A, B" counts once for each, so songs
    // "A, B" and "A" give [A, B]. The split needs exactly ", ", so "A,B" stays one name.
    val mine = remember(songs) {
        songs
            .flatMap { it.artist.split(", ") }
            .filter { it.isNotBlank() && it.lowercase(Locale.ROOT) != "unknown" }
            .groupingBy { it }
            .eachCount()
            .entries
            .sortedByDescending { it.value }
            .take(8)
            .map { it.key }
    }
    // Library artists first, then the common ones, without case-insensitive duplicates.
    val offered = remember(mine) {
        (mine + OFFERED).distinctBy { it.lowercase(Locale.ROOT) }.take(24)
    }
    // Kept across recompositions; taps add or remove exact strings from offered.
    val picked = remember { mutableStateListOf<String>() }
    val genres = remember { mutableStateListOf<String>() }
    StepFrame(
        "WHAT DO YOU LIKE?",
        onBack,
        {
            // Enabled as soon as either list holds an entry; follows the picked artists and leans
            // the mood behind each chosen genre word, as LikeStep's DONE word does.
            Button(onClick = {
                picked.reversed().forEach { Follows.set(it, "", true) }
                genres.forEach { w -> GENRE_WORDS.firstOrNull { it.first == w }?.let { Moods.lean(it.second) } }
                onDone()
            }, enabled = picked.isNotEmpty() || genres.isNotEmpty()) {
                Text("DONE")
            }
        },
        true
    ) {
        // At most 24 names: up to 8 from the library plus the fallback list, trimmed after
        // dedupe, as faces under the genre words; a tap adds or removes one.
        LikeStepRow(genres, offered, picked)
    }
}

/*
 * Draws a clickable artist tile whose cover comes from the artist's info, loaded as a stream, and
 * fades the whole tile when it is off.
 */
/** An artist tile: a cover built from the artist's photo and the lowercase name, dimmed when off. */
@Composable
private fun Face(name: String, on: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // Starts as null and restarts collection whenever the name changes, so a reused tile never
    // keeps another artist's info.
    val info by produceState<ArtistInfo?>(null, name) { Artists.of(name).collect { value = it } }
    // Stays null until info with a photo arrives; the result is rebuilt only when the photo
    // changes.
    val shown = info?.photo?.let { remember(it) { faceSong(name, it, true) } }
    // Passing no indication turns off the press ripple.
    Column(modifier.alpha(if (on) 1f else 0.45f)
        .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null,
            onClick = felt(onClick = onClick))) {
        // The cover is square at full width.
        CoverOf(shown, name, Modifier.fillMaxWidth().aspectRatio(1f), 300)
        // Long names are cut to one line with an ellipsis.
        BasicText(name.lowercase(), Modifier.padding(top = 6.dp), pixel(12.sp, if (on) Ink.ink else Ink.mid),
            overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}

/*
 * Shows the welcome flow one step at a time: a Step held in MutableState picks the screen to
 * compose, and each screen's callbacks move that state forward or back or end the flow through
 * Welcome.finish(). Helpers supply the fade between steps, a face song read from JSON, and a
 * sideways drift layer.
 */
/** Step transition: the new step fades in after a short delay while the old one fades out. */
private fun AnimatedContentTransitionScope<Step>.welcomeTransition() =
    (fadeIn(tween(260, 60, Motion.expo)))
        .togetherWith(fadeOut(tween(140)))

/**
 * Each callback is wrapped in remember, so recomposition hands the screen the same lambda
 * instance.
 */
@Composable
private fun AnimatedContentScope.StepContent(s: Step, step: MutableState<Step>) {
    when (s) {
        Step.HELLO -> Hello(remember { { step.value = Step.PHONE } })
        // Pairing ends the flow at once, skipping MUSIC and LIKE, while going back first calls
        // TubeAccount.stop().
        Step.PHONE -> PhoneStep(
            onPaired = remember { { Welcome.finish() } },
            onSkip = remember { { step.value = Step.MUSIC } },
            onBack = remember { { TubeAccount.stop(); step.value = Step.HELLO } },
        )
        Step.MUSIC -> MusicStep(
            onBack = remember { { step.value = Step.PHONE } },
            onNext = remember { { step.value = Step.LIKE } },
        )
        Step.LIKE -> LikeStep(
            onBack = remember { { step.value = Step.MUSIC } },
            onDone = remember { { Welcome.finish() } },
        )
    }
}

/** The welcome, a step at a time, each fading into the next. */
@Composable
fun WelcomeFlow() {
    val step = remember { mutableStateOf(Step.HELLO) }
    AnimatedContent(step.value, transitionSpec = { welcomeTransition() }, label = "welcome") { StepContent(it, step) }
}

/** The face song for one key of the faces JSON, using the key's value. */
private fun JSONObject.faceFor(key: String): Song = faceSong(key, getString(key))

/**
 * The offset swings between ±170dp; with way = 1 and p + lag = π/2 it is a full 170dp right, and
 * way = -1 mirrors it.
 */
private fun driftLambda(way: Int, p: State<Float>, lag: Float): GraphicsLayerScope.() -> Unit = {
    translationX = way * 170.dp.toPx() * sin(p.value + lag)
}

/*
 * Builds pieces of a welcome screen: a grid of dithered song covers whose rows each move through
 * their own graphics layer, driven by one shared animation State, and a "no phone" link. The link
 * calls TubeAccount.stop() before it runs the caller's skip action.
 */
@Composable
private fun BoxWithConstraintsScope.driftContent(run: State<Float>, all: List<Song>) {
    // enough rows of covers to fill the available height
    val rows = ((maxHeight + DRIFT_GAP) / (DRIFT_COVER + DRIFT_GAP)).toInt() + 1
    val across = 8
    // Eight covers plus seven gaps; requiredWidth lets the row be wider than the box by ignoring
    // incoming constraints.
    val wide = DRIFT_COVER * across + DRIFT_GAP * (across - 1)
    Column(
        Modifier.requiredHeight((DRIFT_COVER + DRIFT_GAP) * rows - DRIFT_GAP),
        verticalArrangement = Arrangement.spacedBy(DRIFT_GAP), horizontalAlignment = Alignment.Start,
    ) {
        for (row in 0 until rows) {
            val way = if (row % 2 == 0) -1 else 1  // direction alternates from row to row
            // Each row gets its own phase offset, for example row 3 passes 2.1f to driftLayer.
            val lag = row * 0.7f
            Row(Modifier.requiredWidth(wide)
                .graphicsLayer { driftLambda(way, run, lag)(this) },
                horizontalArrangement = Arrangement.spacedBy(DRIFT_GAP),
                verticalAlignment = Alignment.Top,
            ) {
                for (place in 0 until across) {
                    // The all list must not be empty, or % all.size throws; for example row 1,
                    // place 2 picks index 11 modulo the size.
                    val f = all[(row * 5 + place * 3) % all.size]
                    // Ties each cover's composition to its grid slot.
                    key(row, place) {
                        Dithered(f, Modifier.size(DRIFT_COVER), 340)
                    }
                }
            }
        }
    }
}

@Composable
private fun RowScope.phoneStepContent(paired: Boolean, onSkip: () -> Unit) {
    // Shows nothing once paired; remember rebuilds the lambda only when onSkip changes.
    if (!paired) Word("no phone", pixel(14.sp, Ink.mid), Modifier, 8.dp,
        onClick = remember(onSkip) { { TubeAccount.stop(); onSkip() } })
}

/*
 * builds the phone and music steps of a setup flow. before pairing, the phone step shows a scan
 * prompt with a QR code for the link and a short code beside it, each drawn only once its state is
 * non-null. after pairing it shows a single status line instead. the music step gets a NEXT word
 * button, and a chosen folder is handed on to Library.
 */
@Composable
private fun phoneStepContent(paired: Boolean, link: State<String?>, code: State<String?>) {
    // once paired, link and code aren't read at all, so later changes to them don't show here
    if (paired) {
        BasicText("bringing it all over", style = pixel(13.sp, Ink.mid))
    } else {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            BasicText("point its camera here", style = pixel(13.sp, Ink.mid))
            Spacer(Modifier.height(18.dp))
            // bottom alignment keeps the code text level with the QR code's lower edge
            Row(
                verticalAlignment = Alignment.Bottom,
            ) {
                // an empty box holds the QR code's place until the link exists
                link.value
                    ?.let { QrCode(it, Modifier.size(280.dp)) }
                    ?: Box(Modifier.size(280.dp))
                Spacer(Modifier.width(28.dp))
                // nothing is drawn while code is null, so the row holds only the QR code or its
                // empty box
                code.value?.let { BasicText(it, style = pixel(13.sp, Ink.mid)) }
            }
        }
    }
}

@Composable
private fun RowScope.musicStepNext(onNext: () -> Unit) {
    Word("NEXT", headline(40.sp), Modifier, 10.dp, onClick = onNext)
}

/**
 * passes the folder straight to Library.choose and adds nothing of its own
 */
private fun musicStepChoose(folder: File) {
    Library.choose(folder)
}

/*
 * Lays out the music step as a scrolling column with two tappable rows: one hands a chosen folder
 * to musicStepFolderPicked, the other flips the caller-owned server flag. The account state
 * decides both the second row's colour and text and whether SignIn shows.
 */
// The scrolling body of the music step: a tappable row that opens the folder
// picker, and a tappable row that toggles the server sign-in form.
@Composable
private fun MusicStepContent(
    files: Int,
    at: State<Int>,
    server: MutableState<Boolean>,
    account: State<Server.Account?>,
    fromServer: Int,
) {
    // Scrolls vertically and caps width at 640dp so the rows stay reachable and narrow on large
    // screens.
    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .widthIn(max = 640.dp)
    ) {
        // Passing null as the indication draws no ripple; the remembered lambda keeps one click
        // handler across recompositions.
        Column(
            Modifier
                .clickable(
                    remember { MutableInteractionSource() },
                    null,
                    onClick = felt(onClick = remember { { chooseFolder { musicStepChoose(it) } } })
                )
                .padding(vertical = 10.dp)
        ) {
            // A files count of zero or less dims the heading to Ink.mid.
            BasicText("YOUR FILES", style = headline(30.sp, if (files > 0) Ink.ink else Ink.mid))
            // Keyed on at.value and files, so Library.said is reread only when one of them
            // changes. For example, 12 files gives said plus " · 12 songs".
            BasicText(
                remember(at.value, files) {
                    Library.said + " \u00b7 " + (if (files > 0) "$files songs" else "none here: pick a folder")
                },
                Modifier.padding(top = 4.dp),
                style = pixel(12.sp, Ink.mid)
            )
        }
        Spacer(Modifier.height(12.dp))
        // Tapping toggles server.value, which opens or closes the sign-in form below.
        Column(
            Modifier
                .clickable(
                    remember { MutableInteractionSource() },
                    null,
                    onClick = felt(onClick = remember { { server.value = !server.value } })
                )
                .padding(vertical = 10.dp)
        ) {
            BasicText("YOUR SERVER", style = headline(30.sp, if (account.value != null) Ink.ink else Ink.mid))
            // Not remembered, so it is rebuilt on every composition. Locale.ROOT keeps lowercasing
            // independent of the device locale. An account named "Home" with fromServer 40 reads
            // "home · 40 songs".
            BasicText(
                account.value?.let { it.name.lowercase(Locale.ROOT) + " \u00b7 " + fromServer + " songs" }
                    ?: "navidrome or subsonic",
                Modifier.padding(top = 4.dp),
                style = pixel(12.sp, Ink.mid)
            )
        }
        // The sign-in form shows only while the server row is open and no account is set
        if (server.value && account.value == null) {
            Spacer(Modifier.height(12.dp))
            SignIn()
        }
    }
}

/*
 * A welcome step where the user toggles genre words and offered artist faces, then either skips or
 * commits. Two remembered snapshot lists hold the choices, and each tap adds or removes an entry
 * so the item and the bar's count redraw. Committing passes the choices to Follows and Moods, then
 * calls onDone.
 */
// Pick artists and genre words. DONE follows every picked artist and leans the mood behind each
// chosen genre word; skip leaves without touching either.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun LikeStep(offered: List<String>, side: Dp, onDone: () -> Unit) {
    // Artist names in tap order; remember keeps them across recompositions, but they reset if the
    // step leaves composition.
    val picked = remember { mutableStateListOf<String>() }
    // Holds genre words exactly as the first element of each GENRE_WORDS pair, so the lookup on
    // DONE matches them.
    val genres = remember { mutableStateListOf<String>() }
    StepFrame(
        "WHAT DO YOU LIKE?", onDone,
        {
            // Running count of everything chosen; blank until the first pick.
            BasicText(
                if (picked.isEmpty() && genres.isEmpty()) "" else (picked.size + genres.size).toString(),
                Modifier.weight(1f),
                style = pixel(13.sp, Ink.mid),
            )
            Word("skip", pixel(14.sp, Ink.mid), Modifier.padding(end = 28.dp), 8.dp, onDone)
            val any = picked.isNotEmpty() || genres.isNotEmpty()
            Word("DONE", headline(40.sp, if (any) Ink.ink else Ink.mid), Modifier, 10.dp) {
                // Followed in reverse pick order.
                picked.reversed().forEach { Follows.set(it, "", true) }
                genres.forEach { w ->
                    GENRE_WORDS.firstOrNull { it.first == w }?.let { Moods.lean(it.second) }
                }
                // Runs only after both loops, so callers see follows and leans already applied.
                onDone()
            }
        },
    ) {
        Column {
            FlowRow {
                // The word is shown uppercased, but the original-case word is what gets stored.
                GENRE_WORDS.forEach { (w) ->
                    val on = w in genres
                    Word(w.uppercase(), headline(26.sp, if (on) Ink.ink else Ink.dim), Modifier, 4.dp) {
                        // An entry is added only when absent, so no duplicates arise.
                        if (on) genres.remove(w) else genres.add(w)
                    }
                }
            }
            FlowRow {
                offered.forEach { name ->
                    val on = name in picked
                    // Every face gets the same width side, so rows wrap evenly.
                    Face(name, on, Modifier.width(side)) {
                        if (on) picked.remove(name) else picked.add(name)
                    }
                }
            }
        }
    }
}

/*
 * Builds a screen step with a scrolling column: a flow of genre chips, a fixed gap, then a
 * grid-like flow of offered items whose square size is derived from the available width.
 */
@Composable
private fun LikeStepRow(
	genres: SnapshotStateList<String>,
	offered: List<String>,
	picked: SnapshotStateList<String>,
) {
	Row(
		modifier = Modifier.fillMaxSize(),
		horizontalArrangement = Arrangement.Start,
		verticalAlignment = Alignment.Top,
	) {
		// Being the Row's only child, weight(1f) gives this box the full row width, so maxWidth is
		// the whole width.
		BoxWithConstraints(Modifier.weight(1f).fillMaxHeight()) {
			// Aim for squares about 150 dp wide, three to six across, with an 18 dp gap; the
			// side length fills the available width evenly.
			val columns = (maxWidth / 150.dp).toInt().coerceIn(3, 6)
			// Example: maxWidth 500 dp gives 3 columns and side (500 − 36) / 3 ≈ 154.7 dp, so
			// three squares plus two gaps fill exactly 500 dp.
			val squareSide = (maxWidth - 18.dp * (columns - 1)) / columns
			Column(
				Modifier.verticalScroll(rememberScrollState()),
				verticalArrangement = Arrangement.Top,
				horizontalAlignment = Alignment.Start,
			) {
				FlowRow(
					horizontalArrangement = Arrangement.spacedBy(22.dp),
					verticalArrangement = Arrangement.spacedBy(2.dp),
				) {
					likeStepGenreChips(genres, this@FlowRow)
				}
				Spacer(Modifier.height(32.dp))
				FlowRow(
					horizontalArrangement = Arrangement.spacedBy(18.dp),
					verticalArrangement = Arrangement.spacedBy(18.dp),
				) {
					// The 18 dp spacing here must match the gap in the side formula, or the last
					// square of each row overflows and wraps.
					likeStepOfferedChips(offered, picked, squareSide, this@FlowRow)
				}
			}
		}
	}
}

/** The drift's covers and the room between them. */
private val DRIFT_COVER = 120.dp
private val DRIFT_GAP = 14.dp

/** The genre words offered, each with the genre it leans toward. */
private val GENRE_WORDS = Moods.GENRES.map { it.lowercase() to it }

/** A chosen genre word counts as the genre opened once, so it comes first among the moods. */
private fun Moods.lean(title: String) { counts.value = counts.value + (title to (counts.value[title] ?: 0) + 1) }

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun likeStepGenreChips(genres: SnapshotStateList<String>, row: FlowRowScope) {
    GENRE_WORDS.forEach { (w) ->
        val on = w in genres
        Word(w.uppercase(), headline(26.sp, if (on) Ink.ink else Ink.dim), Modifier, 4.dp) { if (on) genres.remove(w) else genres.add(w) }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun likeStepOfferedChips(offered: List<String>, picked: SnapshotStateList<String>, side: Dp, row: FlowRowScope) {
    offered.forEach { name ->
        val on = name in picked
        Face(name, on, Modifier.width(side)) { if (on) picked.remove(name) else picked.add(name) }
    }
}
