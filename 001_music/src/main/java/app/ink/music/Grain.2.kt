/*
 * Draws two album-cover treatments as a processed bitmap that fades in over black, with a tiled
 * grain texture painted on top. Each cover composable first asks Grain.kept for a bitmap stored
 * under a key built from the song. A bitmap found there shows at full opacity straight away.
 * Otherwise, once rememberCover yields a cover, processing runs on Dispatchers.Default and the
 * result fades in over 600 ms, or snaps in when Moves.less is set. FilmGrain repeats one tile
 * through a shader brush and can shift it at random on a timer.
 */
package app.ink.music

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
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
import androidx.compose.ui.graphics.ImageBitmap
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
            Image(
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
            Image(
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
