/*
 * Makes two 256-pixel grain tiles once, on first use, and renders album art into 480-pixel one-bit
 * posters or bokeh images. Each render is cached under the caller's key in a size-bounded LRU that
 * kept reads from. Any failure while rendering yields null and caches nothing.
 */
package app.ink.music

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode
import org.jetbrains.skia.Surface
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image as ImageBox
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageShader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.util.Random

/** Grain texture tiles and cached print-style renders of album art. */
object Grain {
    /** Soft grain tile. */
    val tile: ImageBitmap by lazy {
        val size = 256
        val pixels = Prints.grainTile(size)
        // Writing the ints little-endian puts an ARGB int's bytes in memory as B, G, R, A, the
        // order BGRA_8888 expects; each row is size * 4 = 1024 bytes.
        val bytes = ByteBuffer.allocate(pixels.size * 4).order(ByteOrder.LITTLE_ENDIAN)
            .apply { asIntBuffer().put(pixels) }.array()
        val info = ImageInfo(size, size, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL)
        Image.makeRaster(info, bytes, size * 4).toComposeImageBitmap()
    }

    /** Heavier grain tile. */
    val heavy: ImageBitmap by lazy {
        val size = 256
        // Same build as tile, differing only in the two arguments passed to grainTile.
        val pixels = Prints.grainTile(size, 11, 0.13f)
        val bytes = ByteBuffer.allocate(pixels.size * 4).order(ByteOrder.LITTLE_ENDIAN)
            .apply { asIntBuffer().put(pixels) }.array()
        val info = ImageInfo(size, size, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL)
        Image.makeRaster(info, bytes, size * 4).toComposeImageBitmap()
    }

    // Bokeh art is dithered small; finished renders are cached by key, up to 24 MiB of pixels.
    private const val SMALL = 120
    private const val MONO = 480
    /**
     * Each entry costs width * height * 4 bytes; a 480 by 480 render takes 921,600, so about 27
     * fit before the least recent is dropped.
     */
    private val made = Lru<String, ImageBitmap>(24 * 1024 * 1024) { it.width * it.height * 4 }

    fun kept(key: String): ImageBitmap? = made[key]

    /** One-bit poster of the art, cropped square a little above centre. Null on failure. */
    fun mono(key: String, art: ImageBitmap, words: Boolean): ImageBitmap? = runCatching {
        val img = Image.makeFromBitmap(art.asSkiaBitmap())
        val side = minOf(img.width, img.height).toFloat()
        val dx = (img.width - side) / 2
        // For 600 by 800 art, side is 600, dx is 0 and dy is 100 minus 36, so 64; for 800 by 600
        // art, dx is 100 and dy clamps from minus 36 to 0.
        val dy = ((img.height - side) / 2 - side * 0.06f).coerceAtLeast(0f)
        val square = Surface.makeRaster(ImageInfo(MONO, MONO, ColorType.BGRA_8888, ColorAlphaType.OPAQUE))
        square.canvas.drawImageRect(img, Rect.makeXYWH(dx, dy, side, side),
            Rect.makeWH(MONO.toFloat(), MONO.toFloat()), SamplingMode.MITCHELL, Paint(), true)
        val out = Dither.image(Prints.mono(Dither.pixels(square.makeImageSnapshot(), MONO), MONO, words), MONO)
            .toComposeImageBitmap()
        made.put(key, out)
        out
    }.getOrNull()

    /** Bokeh render of the cover, made small and scaled up. Null on failure. */
    fun bokeh(key: String, art: ImageBitmap): ImageBitmap? = runCatching {
        val img = Image.makeFromBitmap(art.asSkiaBitmap())
        val small = Dither.image(Prints.bokeh(Dither.pixels(img, SMALL), SMALL), SMALL)
        val size = MONO
        val surface = Surface.makeRaster(ImageInfo(size, size, ColorType.BGRA_8888, ColorAlphaType.OPAQUE))
        // Scales the 120-pixel render up fourfold to 480 with Mitchell filtering; unlike mono, the
        // cover is not cropped square first.
        surface.canvas.drawImageRect(small, Rect.makeWH(SMALL.toFloat(), SMALL.toFloat()),
            Rect.makeWH(size.toFloat(), size.toFloat()), SamplingMode.MITCHELL, Paint(), true)
        val out = surface.makeImageSnapshot().toComposeImageBitmap()
        made.put(key, out)
        out
    }.getOrNull()
}

/*
 * Draws two album-cover treatments as a processed bitmap that fades in over black, with a tiled
 * grain texture painted on top. Each cover composable first asks Grain.kept for a bitmap stored
 * under a key built from the song. A bitmap found there shows at full opacity straight away.
 * Otherwise, once rememberCover yields a cover, processing runs on Dispatchers.Default and the
 * result fades in over 600 ms, or snaps in when Moves.less is set. FilmGrain repeats one tile
 * through a shader brush and can shift it at random on a timer.
 */
// -- Grain + photo treatments: the printed-page covers -------------------
// Mono renders the cover as a mono print under heavy grain; Grainy renders
// it as grainy bokeh under the regular grain.
@Composable
fun Mono(photo: Song, modifier: Modifier, words: Boolean = true) {
    val cover = rememberCover(photo, 600)
    // Because words is part of the key, the renders with and without words are looked up
    // separately, and changing words restarts every piece of state keyed on it.
    val key = "mono|${photo.id}|${photo.albumId}|$words"
    // The remember lookup runs once per key, and its result sets both the first value of pic and
    // the starting alpha.
    val had = remember(key) { Grain.kept(key) }
    // The producer restarts whenever key or cover changes. Grain.kept is checked again before the
    // background work, so a bitmap available by then is used without calling Grain.mono.
    val pic by produceState(had, key, cover) {
        if (cover != null) value = Grain.kept(key)
            ?: withContext(Dispatchers.Default) { Grain.mono(key, cover.image, words) }
        else value = had   // no cover yet — keep the bitmap we already have
    }
    // A bitmap found at first composition starts at alpha 1 and never fades. With nothing found,
    // alpha starts at 0.
    val shown = remember(key) { Animatable(if (had != null) 1f else 0f) }
    // This effect reruns when pic arrives. The check on shown keeps a visible image from animating
    // again. For example, if had is null, shown starts at 0, and when pic arrives it rises to 1
    // over 600 ms.
    LaunchedEffect(key, pic) {
        if (pic != null && shown.value < 1f) {
            if (Moves.less.value) shown.snapTo(1f)
            else shown.animateTo(1f, tween(600, easing = Motion.expo))
        }
    }
    // The black background shows while pic is null or still faint. Clipping keeps the cropped
    // image inside the box.
    Box(modifier = modifier.background(Ink.black).clipToBounds()) {
        pic?.let {
            // Alpha is set inside the graphicsLayer lambda, so animation frames update the layer
            // without recomposing the Image.
            ImageBox(
                bitmap = it, contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = shown.value },
                contentScale = ContentScale.Crop,
                filterQuality = FilterQuality.High,
            )
        }
        // The grain is drawn after the image so it lies on top, and it is drawn even before any
        // bitmap exists.
        FilmGrain(Modifier.fillMaxSize(), tile = Grain.heavy)
    }
}

@Composable
fun Grainy(photo: Song, modifier: Modifier, px: Int = 1080) {
    // Decode at no more than 400 px, whatever size was asked for.
    val cover = rememberCover(photo, minOf(px, 400))
    // This key has no "mono|" prefix, so it never matches a key built by Mono.
    val key = "${photo.id}|${photo.albumId}"
    val had = remember(key) { Grain.kept(key) }
    val pic by produceState(had, key, cover) {
        if (cover != null) value = Grain.kept(key)
            ?: withContext(Dispatchers.Default) { Grain.bokeh(key, cover.image) }
        else value = had   // no cover yet — keep the bitmap we already have
    }
    val shown = remember(key) { Animatable(if (had != null) 1f else 0f) }
    LaunchedEffect(key, pic) {
        if (pic != null && shown.value < 1f) {
            if (Moves.less.value) shown.snapTo(1f)
            else shown.animateTo(1f, tween(600, easing = Motion.expo))
        }
    }
    Box(modifier = modifier.background(Ink.black).clipToBounds()) {
        pic?.let {
            ImageBox(
                bitmap = it, contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = shown.value },
                contentScale = ContentScale.Crop,
                filterQuality = FilterQuality.High,
            )
        }
        FilmGrain(Modifier.fillMaxSize())
    }
}

/** The grain OVERLAY — one 256px tile repeated and, when [moving], re-rolled
 *  to a random offset every 41ms so it crawls like film. With [moving] =
 *  false the grain stays frozen in place.
 *  [tile] overrides the grain texture — Mono stands on heavy grain.
 *
 *  The brush is remembered per tile instead of being built on every draw. */
@Composable
fun FilmGrain(modifier: Modifier, moving: Boolean = false, tile: ImageBitmap = Grain.tile) {
    val brush = remember(tile) {
        ShaderBrush(ImageShader(tile, TileMode.Repeated, TileMode.Repeated))
    }
    // The offset stays at zero unless moving is true.
    val at = remember { mutableStateOf(Offset.Zero) }
    // The loop is cancelled when moving turns false, because the effect leaves composition.
    if (moving) LaunchedEffect(Unit) {
        val rnd = Random()
        while (true) {
            // Each axis gets a value from 0 to 255, which is never more than one tile. For
            // example, at (200, 37) the rect spans -200..w+56 by -37..h+219, which still covers
            // the canvas.
            at.value = Offset(rnd.nextInt(256).toFloat(), rnd.nextInt(256).toFloat())
            delay(41)
        }
    }
    Canvas(
        modifier
            // The rect below overshoots by a tile, so keep it inside the bounds.
            .clipToBounds(),
    ) {
        // Shift back by the offset; the rect is a tile larger on each axis
        // so it still covers the whole canvas.
        translate(-at.value.x, -at.value.y) {
            drawRect(brush, Offset.Zero, Size(size.width + 256f, size.height + 256f))
        }
    }
}
