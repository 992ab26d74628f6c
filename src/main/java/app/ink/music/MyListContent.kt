/*
 * Picks the face for a list of yours.
 */
package app.ink.music

import androidx.compose.runtime.Composable

/** A list that is yours: its lettered name while empty, else a mosaic of its songs. */
@Composable fun MyListContent(m: HereLists.Mine) {
    // Emptiness alone decides, and the name shows only then.
    if (m.songs.isEmpty()) Lettered(m.name)
    else Mosaic(m.songs, m.id)
}
