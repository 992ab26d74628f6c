/*
 * Turns a song's cover into a full-screen processed picture and reveals it once. The cover is
 * loaded at 1080, converted on the Default dispatcher into pic, and a change of pic starts the
 * fade held in shown. The draw layer then reads shown each frame for alpha and scale, and a black
 * overlay set by nameDim sits on top.
 */
package app.ink.music

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
        value = withContext(Dispatchers.Default) { globalXray(cover, 1080) }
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
