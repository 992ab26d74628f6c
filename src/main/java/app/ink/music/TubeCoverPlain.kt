/*
 * Draws a hidden YouTube album's cover, without the branded case.
 */
package app.ink.music

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** A YouTube album cover — the folder wears its cover, or the lettered folder
 *  where it has none. */
@Composable fun HiddenTubeCover(t: TubeAlbum) {
    // Without art it falls back to lettering; otherwise it shows the titled cover at px 480,
    // branded or not.
    if (t.art == null) Lettered(t.title)
    else CoverOf(face(t), t.title, Modifier.fillMaxSize(), px = 480)
}
