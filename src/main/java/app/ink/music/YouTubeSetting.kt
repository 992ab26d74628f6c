/*
 * The YouTube Music row. Signed in, it names the account, says when the last read went wrong, and
 * can read it again or sign out. Signed out, the sign-in comes from your phone: the pairing code
 * shows, and the phone hands its sign-in over to TubeAccount.
 */
package app.ink.music

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Your YouTube Music account. */
@Composable
fun YouTubeSetting() {
    val who by TubeAccount.who.collectAsState()
    val stale by TubeAccount.stale.collectAsState()
    val problem by TubeAccount.problem.collectAsState()
    SettingHead("YOUTUBE MUSIC")
    BasicText(
        "your youtube music account: its likes, playlists, records and artists beside yours, and your likes sent back",
        style = pixel(12.sp, Ink.mid),
    )
    Spacer(Modifier.height(12.dp))
    val w = who
    if (w == null) {
        BasicText("sign in on your phone, in ink music there, then hand it over: scan this with it", style = pixel(14.sp))
        Pairing("HAND IT OVER")
        return
    }
    BasicText("${w.name} · ${w.handle}".lowercase(), style = pixel(14.sp))
    // stale: the last read found the sign-in gone, and what shows is the library from before.
    if (stale) BasicText("youtube didn't know the sign-in last time: sign in again on your phone", style = pixel(12.sp, Ink.ink))
    else problem?.let { BasicText("the last read missed: $it", style = pixel(12.sp, Ink.mid)) }
    Row(Modifier.padding(top = 12.dp)) {
        Word("read it again", pixel(14.sp, Ink.mid), Modifier.padding(end = 26.dp), 8.dp) { TubeAccount.sync(fresh = true) }
        Word("sign out", pixel(14.sp, Ink.mid), Modifier, 8.dp) { TubeAccount.signOut() }
    }
    if (stale) Pairing("HAND IT OVER AGAIN")
}
