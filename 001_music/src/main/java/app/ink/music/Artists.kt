/*
 * Wraps an artist's picture in a Song. In Compose it fetches the picture from artist info when
 * none is passed, and rebuilds the Song only when the name or photo changes.
 */
package app.ink.music

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember

// A Song standing for an artist's face or photo, so it can be shown like an album cover.
fun faceSong(name: String, face: String, photo: Boolean = false) = Song(
(if (photo) "yphoto:" else "yface:") + name, "", name, name, name,
(if (photo) "photo:" else "face:") + name, name, 0L, 1, 0, 0, face = face,
        )

// The face for an artist: the known photo if given, else the one from the artist's page.
@Composable fun rememberFace(name: String, known: String?): Song? {
        val page by produceState<ArtistInfo?>(null, name, known) {
            // It collects only when no photo is known, and null emissions are skipped so the last
            // info stays.
            if (known == null) Artists.of(name).collect { it?.let { i -> value = i } }
        }
        val photo = known ?: page?.photo
        return remember(name, photo) { photo?.let { faceSong(name, it, true) } }
    }
