package app.ink.music

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap

/** A cover image and its accent color. */
class Cover(val image: ImageBitmap, val accent: Color)
