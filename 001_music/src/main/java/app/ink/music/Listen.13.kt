/*
 * Merges library, tube and account-liked songs whose ids are loved into one Compose list, newest
 * love first.
 */
package app.ink.music

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

/* ============================== Loved songs list ============================== */

@Composable
fun lovedSongs(): List<Song> {
    val ids by Loved.ids.collectAsState()
    val songs by Library.songs.collectAsState()
    val tube by Loved.tube.collectAsState()
    val liked by TubeAccount.liked.collectAsState()
    // Recomputes only when one of the four collected states changes; distinctBy keeps the first
    // copy, so library songs win, and songs without a lovedAt time sort last as 0.
    return remember(ids, songs, tube, liked) {
        (songs.filter { it.id in ids } + tube.filter { it.id in ids } + liked.filter { it.id in ids })
            .distinctBy { it.id }
            .sortedByDescending { Loved.lovedAt(it) ?: 0L }
    }
}
