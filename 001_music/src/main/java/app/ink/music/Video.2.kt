/*
 * Shows looping videos behind album art: a moving cover, an artist-video background and a track
 * canvas, each gated by settings flows. Each public composable looks up a URL in produceState,
 * draws nothing while it is null, and passes it to Loop. Loop sizes the decode from its
 * constraints, resolves the URL, starts a Video, and draws its latest frame with a fade-in and an
 * optional render effect.
 */
package app.ink.music

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The moving cover for the album, when moving covers are on and one is found. */
@Composable
fun MovingCover(artist: String, album: String, title: String, accent: Color, playing: Boolean, modifier: Modifier = Modifier) {
    val on by Moving.on.collectAsState()
    val shape by Moving.cover.collectAsState()
    // Starts as null and reruns whenever a key changes, so turning moving covers off clears the
    // URL; the lookup runs on the IO dispatcher.
    val url by produceState<String?>(null, artist, album, title, on) {
        value = if (on) withContext(Dispatchers.IO) { movingCoverUrl(album, artist, title) } else null
        Log.d("moving cover for $artist / $album: ${if (value != null) "found" else "none"}")
    }
    // Returning early emits nothing until a URL is found.
    val loop = url ?: return
    Loop(loop, playing, shape, accent, strength = 1f, crop = false, modifier = modifier)
}

/** The artist-video background, when there is one and the settings agree. */
@Composable
fun ArtistVideo(name: String, accent: Color, look: Look?, modifier: Modifier = Modifier) {
    val on by Moving.on.collectAsState()
    val wanted by Moving.artistVideo.collectAsState()
    // Both on and wanted must hold; otherwise the value is null and nothing is drawn.
    val url by produceState<String?>(null, name, on, wanted) {
        value = if (on && wanted) withContext(Dispatchers.IO) { artistVideoUrl(name) } else null
        Log.d("moving artist $name: ${if (value != null) "found" else "none"}")
    }
    val loop = url ?: return
    // Artist videos always play and are cropped to fill.
    Loop(loop, true, look, accent, strength = 1f, crop = true, modifier = modifier)
}

/** The Spotify Canvas behind the art. */
@Composable
fun CanvasBehind(title: String, artist: String, accent: Color, playing: Boolean, modifier: Modifier = Modifier, onShown: () -> Unit = {}) {
    val on by Moving.on.collectAsState()
    val canvasOn by Moving.canvasOn.collectAsState()
    val look by Looks.on.collectAsState()
    val pass by SpotifyHanded.pass.collectAsState()
    // Checked before the lookup, so no canvas is fetched when a setting is off or the look is
    // PLAIN.
    if (!on || !canvasOn || look == Look.PLAIN) return   // nothing to show
    // Keyed on whether a pass exists, not on the pass itself, so the lookup reruns only when a
    // pass appears or goes away.
    val url by produceState<String?>(null, title, artist, pass != null) {
        value = SpotifyHanded.canvas(title, artist)
    }
    val loop = url ?: return
    // AS_IS gives no render effect, and the look's alpha sets the strength.
    Loop(loop, playing, if (look == Look.AS_IS) null else look, accent, strength = look.alpha, crop = true, modifier = modifier,
        onShown = onShown, big = true)
}

@Composable
private fun Loop(url: String, playing: Boolean, shape: Look?, accent: Color, strength: Float, crop: Boolean, modifier: Modifier,
                 onShown: () -> Unit = {}, big: Boolean = false) {
    val density = LocalDensity.current.density
    BoxWithConstraints(modifier.clipToBounds()) {
        // Cropped loops are decoded at most 960 px wide; the others at a square size between 64 and 1024
        val scale = if (crop) minOf(960f / constraints.maxWidth, 1f) else 1f
        // Non-cropped example: 300 by 500 gives a 300 square, 2000 by 2000 is capped to 1024, and
        // 40 wide is raised to 64.
        val w = if (crop) (constraints.maxWidth * scale).toInt().coerceAtLeast(64)
            else minOf(constraints.maxWidth, constraints.maxHeight).coerceIn(64, 1024)
        val h = if (crop) (constraints.maxHeight * scale).toInt().coerceAtLeast(64) else w
        // The URL is resolved again when the decode width changes.
        val one by produceState<String?>(null, url, w) { value = resolveLoop(url, w) }
        val source = one ?: return@BoxWithConstraints
        // A new Video starts whenever the source or the size changes.
        val video by produceState<Video?>(null, source, w, h) { value = startedVideo(source, w, h, crop) }
        val v = video ?: return@BoxWithConstraints
        val frame by v.frame.collectAsState()
        // Play and pause ramp the speed linearly over one second instead of jumping.
        val speed by animateFloatAsState(if (playing) 1f else 0f,
            animationSpec = tween(1000, 0, LinearEasing), label = "settle")
        LaunchedEffect(v) { v.syncSpeed(speed) }
        val shown = frame != null
        // onShown fires each time frames go from absent to present.
        LaunchedEffect(shown) { if (shown) onShown() }
        // Fades in over 600 ms, or 1400 ms for DITHER, when a frame appears, and drops to 0 at
        // once when it is gone.
        val settle by animateFloatAsState(if (shown) 1f else 0f,
            animationSpec = if (shown) tween(if (shape == Look.DITHER) 1400 else 600) else snap(), label = "come")
        val image = frame ?: return@BoxWithConstraints

        Image(
            image, null, Modifier.fillMaxSize().graphicsLayer {
                // With DITHER the alpha stays at full strength, and settle reaches the image only
                // through the effect.
                alpha = strength * (if (shape == Look.DITHER) 1f else settle)
                clip = true
                renderEffect = shape?.let { Effects.of(it, accent, density, settle, size.width, big) }
            },
            contentScale = ContentScale.Crop,
        )
    }
}
