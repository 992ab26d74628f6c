/*
 * Picks how a YouTube album's cover is drawn, from its art and its branding.
 */
package app.ink.music

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * A YouTube album cover — the folder wears its cover, a branded face,
 * or the lettered folder where there is none.
 */
@Composable fun TubeCover(t: TubeAlbum) {
    when {
        // Null art is checked first, so the later branches are only reached when art exists.
        t.art == null -> Lettered(t.title)
        t.branded -> Covered(face(t), Modifier.fillMaxSize(), px = 400)
        else -> CoverOf(face(t), t.title, Modifier.fillMaxSize(), px = 480)
    }
}
