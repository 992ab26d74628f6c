/*
 * Copies a week's share link through SongLink.clip, and copied turns true only once that
 * suspending call returns.
 */
package app.ink.music

import androidx.compose.runtime.MutableState

// put a volume's share link on the clipboard, then mark it copied
internal suspend fun copyWeekLink(w: Weekly.Week, copied: MutableState<Boolean>) {
    SongLink.clip("https://ink.example/weekly/${w.week}")
    copied.value = true
}
