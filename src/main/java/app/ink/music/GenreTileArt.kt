/*
 * Supplies a tile's art to a produceState holder through GenreArt.of.
 */
package app.ink.music

import androidx.compose.runtime.ProduceStateScope

/** Loads a genre tile's art once, when the tile has params and no art yet. */
class GenreTileArt(private val params: String?, private val name: String) {
    suspend fun ProduceStateScope<String?>.load() {
        // A null params leaves the value null.
        if (value == null && params != null) value = GenreArt.of(name, params)
    }
}
