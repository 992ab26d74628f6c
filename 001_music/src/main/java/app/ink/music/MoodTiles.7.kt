/*
 * Shows one upcoming festival as an uppercased date headline and a row of tappable words, followed
 * by any message from the last play attempt. Tapping PLAY THE LINEUP starts the festival's
 * playlist in the caller's coroutine scope. The result is reported through the caller-owned said
 * state, which the text at the bottom reads.
 */
package app.ink.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun FestivalSoon(
    wide: Boolean,
    f: Festivals.Festival,
    scope: CoroutineScope,
    said: MutableState<String?>,
) {
    // When wide is true, the block aligns to the end edge; otherwise it aligns to the start edge.
    Column(horizontalAlignment = if (wide) Alignment.End else Alignment.Start) {
        BasicText(f.`when`().uppercase(), style = headline(44.sp))
        Spacer(Modifier.height(10.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The lineup and tickets words appear only for non-blank links, so the play word is
            // the only action always shown.
            if (f.link.isNotBlank()) Word("the lineup, announced", pixel(13.sp, Ink.mid), Modifier, 8.dp) { browse(f.link) }
            Word("PLAY THE LINEUP", headline(24.sp), Modifier, 8.dp) {
                scope.launch {
                    // Clearing the message first hides any earlier error while the request runs.
                    // Success keeps it null, and failure replaces it with the liveSaid text.
                    said.value = null
                    Channels.playPlaylist(f.playlist, playlistLine(f))
                        .onSuccess { said.value = null }
                        .onFailure { said.value = liveSaid(it) }
                }
            }
            if (f.tickets.isNotBlank()) Word("TICKETS", headline(24.sp, Ink.mid), Modifier, 8.dp) { browse(f.tickets) }
        }
        // Message left by the last play attempt, if any.
        said.value?.let { BasicText(it, Modifier.padding(top = 6.dp), style = pixel(12.sp, Ink.mid)) }
    }
}
