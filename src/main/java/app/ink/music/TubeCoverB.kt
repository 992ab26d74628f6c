/*
 * Chooses a listed YouTube album's cover: lettered, a branded face, or a titled cover.
 */
package app.ink.music

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * A YouTube album cover — the folder wears its cover, a branded face,
 * or the lettered folder where there is none.
 */
@Composable fun ListedTubeCover(t: TubeAlbum) {
    when {
        t.art == null -> Lettered(t.title)
        // Branded albums get the smaller px value and no title on the cover.
        t.branded -> Covered(face(t), Modifier.fillMaxSize(), px = 400)
        else -> CoverOf(face(t), t.title, Modifier.fillMaxSize(), px = 480)
    }
}
