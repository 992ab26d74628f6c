/*
 * Shows a song's cover cropped to fill a box over a black background, either with a look applied
 * through a graphics layer or as it is. Both fetch the cover with rememberCover at the given pixel
 * size and show only the background while it is null.
 */
package app.ink.music

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity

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
                Modifier.fillMaxSize().graphicsLayer { lookedLayer(look, c, density, this) },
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
