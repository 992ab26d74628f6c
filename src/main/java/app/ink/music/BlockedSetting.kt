/*
 * The blocked row: the artists and songs you never want to hear, as Blocked's two texts, one a
 * line, edited in place. KEEP hands both back to Blocked, which leaves them out of radio, picks,
 * new releases, the weekly mix, frequency, discover, videos and the history from then on; a line
 * of a song is "artist - title".
 */
package app.ink.music

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** What radio, picks and the like leave out. */
@Composable
fun BlockedSetting() {
    val kept by Blocked.kept.collectAsState()
    // Filled again from Blocked whenever its list changes, from here or from a song's menu.
    val artists = remember(kept) { mutableStateOf(Blocked.artistsText()) }
    val songs = remember(kept) { mutableStateOf(Blocked.songsText()) }
    val changed = artists.value != Blocked.artistsText() || songs.value != Blocked.songsText()
    SettingHead("BLOCKED")
    BasicText("artists and songs left out of radio, picks, new releases, the weekly mix, frequency, discover, videos and your history; your songs and lists still show and play them", style = pixel(12.sp, Ink.mid))
    Spacer(Modifier.height(12.dp))
    Lines("artists, one a line", artists)
    Lines("songs, one a line: artist - title", songs)
    Word("KEEP", headline(40.sp, if (changed) Ink.ink else Ink.mid), Modifier, 10.dp) {
        Blocked.artistsFrom(artists.value)
        Blocked.songsFrom(songs.value)
    }
}

/** A caption over a text of several lines, with a line beneath. */
@Composable
private fun Lines(label: String, text: MutableState<String>) {
    BasicText(label, style = pixel(12.sp, Ink.mid))
    Spacer(Modifier.height(6.dp))
    BasicTextField(text.value, { text.value = it }, Modifier.fillMaxWidth().heightIn(min = 60.dp).typing(),
        textStyle = pixel(14.sp), cursorBrush = SolidColor(Ink.ink))
    Spacer(Modifier.height(8.dp))
    Box(Modifier.fillMaxWidth().height(1.dp).background(Ink.line))
    Spacer(Modifier.height(14.dp))
}
