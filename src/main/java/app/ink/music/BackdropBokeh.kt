/*
 * Delegates to Grain.bokeh with the given key and the cover's image.
 */
package app.ink.music

import androidx.compose.ui.graphics.ImageBitmap

fun backdropBokeh(key: String, c: Cover): ImageBitmap? = Grain.bokeh(key, c.image)
