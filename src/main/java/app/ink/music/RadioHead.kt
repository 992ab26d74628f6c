/*
 * Draws the radio page header: a dotted tower picture rendered off the main thread, with a station
 * panel over its lower right corner. RadioHead watches Player's current song and on-air details,
 * builds eight tower frames while a station is playing (one otherwise) and cycles through them,
 * and also builds a separate lightning frame. Three quick taps on the tower flash that frame and
 * then play a random curated station other than the current one. towerFrame turns the pixel ints
 * from RadioTower.pixels into a Compose image.
 */
package app.ink.music

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.toComposeImageBitmap

import java.nio.ByteBuffer
import java.nio.ByteOrder

import kotlin.math.ceil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo

// The ink colour dimmed, used for the dots when no station is tuned.
private val QUIET: Int = run {
    val c = Ink.ink.toArgb()
    // Scales each colour channel to 55 percent, truncating, so a channel of 200 becomes 110; alpha
    // is then forced fully opaque.
    fun dim(v: Int) = (v * 0.55f).toInt()
    0xFF000000.toInt() or (dim((c shr 16) and 0xFF) shl 16) or (dim((c shr 8) and 0xFF) shl 8) or dim(c and 0xFF)
}

internal fun towerFrame(w: Int, h: Int, frame: Int, dot: Int, bolts: Boolean = false): ImageBitmap {
    val px = RadioTower.pixels(w, h, 0.2f, frame, Ink.ink.toArgb(), dot, bolts)
    // Each Int is written little-endian, so an ARGB value lands in memory as the bytes B, G, R, A,
    // which is the layout BGRA_8888 reads.
    val bytes = ByteBuffer.allocate(px.size * 4).order(ByteOrder.LITTLE_ENDIAN).also { it.asIntBuffer().put(px) }.array()
    val info = ImageInfo(w, h, ColorType.BGRA_8888, ColorAlphaType.OPAQUE)
    // The row stride is w * 4 because every pixel takes exactly four bytes with no row padding.
    return Image.makeRaster(info, bytes, w * 4).toComposeImageBitmap()
}

@Composable
fun RadioHead() {
    val now by Player.now.collectAsState()
    val air by Player.onAir.collectAsState()
    val station = now?.song?.takeIf { it.station }
    // Only a station that is actually playing animates; a paused station shows a single still
    // frame.
    val moving = station != null && now?.playing == true
    val ours = remember { Stations.curated() }
    BoxWithConstraints(Modifier.fillMaxWidth().height(340.dp)) {
        val density = LocalDensity.current.density
        val wPx = maxWidth.value * density
        // The height in pixels is computed from the literal 340, so it must change together with
        // the 340.dp box height above.
        val hPx = 340f * density
        val cell = Dither.cell(density)
        // Sizes the grid in dither cells, rounding up so the dots cover the whole area: 1000 px
        // across with a cell of 8 gives 125 columns. The grid is never smaller than 60 by 40
        // cells.
        val w = ceil(wPx / cell).toInt().coerceAtLeast(60)
        val h = ceil(hPx / cell).toInt().coerceAtLeast(40)
        val dot = station?.let { StationSleeve.colorOf(it.id) } ?: QUIET
        // Stays null until the first frame list is built, so nothing is drawn at first, and it
        // rebuilds whenever the size, play state or dot colour changes.
        val frames by produceState<List<ImageBitmap>?>(null, w, h, moving, dot) {
            value = withContext(Dispatchers.Default) { (0 until if (moving) 8 else 1).map { towerFrame(w, h, it, dot) } }
        }
        var frame by remember { mutableIntStateOf(0) }
        LaunchedEffect(moving, frames) {
            val n = frames?.size ?: return@LaunchedEffect
            if (!moving || n <= 1) return@LaunchedEffect
            // Advances one frame every 220 ms and wraps around, so with 8 frames, frame 7 is
            // followed by frame 0.
            while (true) { delay(220); frame = (frame + 1) % n }
        }
        var taps by remember { mutableIntStateOf(0) }
        var lastTap by remember { mutableLongStateOf(0L) }
        var struck by remember { mutableLongStateOf(0L) }
        val bolt by produceState<ImageBitmap?>(null, w, h, dot) {
            value = withContext(Dispatchers.Default) { towerFrame(w, h, 0, dot, bolts = true) }
        }
        var flash by remember { mutableStateOf(false) }
        // A strike flashes the lightning frame a few times, then tunes to another curated station.
        LaunchedEffect(struck) {
            // The first composition also runs this effect with struck still 0, and this check
            // keeps that run from flashing or changing station.
            if (struck == 0L) return@LaunchedEffect
            // Five flashes of 90 ms on and 70 ms off last 800 ms in total; a new strike during
            // that time restarts the effect from the beginning.
            repeat(5) {
                flash = true; delay(90)
                flash = false; delay(70)
            }
            // When no station is tuned, no id matches null, so every curated station can be
            // picked; if the list is empty, nothing plays.
            ours.filter { it.song.id != station?.id }.randomOrNull()?.let { Player.play(listOf(it.song)) }
        }
        // Three taps, each within 500 ms of the last, strike the tower.
        val tower = Modifier.fillMaxSize().clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
            val t = System.currentTimeMillis()
            // A tap within 500 ms of the previous tap extends the streak. Taps at 0, 300 and 700
            // ms count 1, 2 and 3, which triggers a strike.
            taps = if (t - lastTap < 500) taps + 1 else 1
            lastTap = t
            if (taps >= 3) { taps = 0; struck = t }
        }
        // Taking the modulo keeps the index in range after the list shrinks: frame 5 of 8 becomes
        // index 0 of a single still frame.
        val shownFrame = when { flash -> bolt; frames != null -> frames!![frame % frames!!.size]; else -> null }
        shownFrame?.let { Dots(it, cell, tower) }
        Column(Modifier.fillMaxWidth(0.5f).align(Alignment.BottomEnd).padding(bottom = 18.dp)
            .background(Ink.black).padding(start = 18.dp, top = 12.dp, bottom = 10.dp)) {
            if (station != null) {
                BasicText(if (moving) "ON THE AIR" else "TUNED TO", style = headline(16.sp, Ink.mid))
                BasicText(
                    station.title.uppercase(), overflow = TextOverflow.Ellipsis, maxLines = 2,
                    style = headline(56.sp).copy(lineHeight = 54.sp),
                )
                val ad = air
                // Shows the on-air title and artist joined by a dot, skipping either one if it is
                // null; without on-air details it falls back to the station's artist.
                val subtitle = ad?.let { listOfNotNull(it.title, it.artist).joinToString(" · ") } ?: station.artist
                BasicText(subtitle.lowercase(), overflow = TextOverflow.Ellipsis, maxLines = 2, style = pixel(13.sp, Ink.mid))
            } else {
                BasicText("RADIO", style = headline(72.sp))
                BasicText("${ours.size} stations ink keeps, real djs from seattle to accra, and every genre's", style = pixel(13.sp, Ink.mid))
            }
            Spacer(Modifier.height(14.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(26.dp), verticalAlignment = Alignment.CenterVertically) {
                Word("TUNE IN ANYWHERE", headline(20.sp), Modifier, 8.dp) {
                    // Uses the same selection as a strike: a random curated station other than the
                    // current one.
                    ours.filter { it.song.id != station?.id }.randomOrNull()?.let { Player.play(listOf(it.song)) }
                }
                if (station != null) {
                    Word(if (moving) "pause" else "play", pixel(14.sp, Ink.mid), Modifier, 8.dp) { Player.toggle() }
                }
            }
        }
    }
}
