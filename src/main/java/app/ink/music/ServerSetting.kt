/*
 * The server row. Signed out, the row is the sign-in form (SignIn). Signed in, it names the server
 * and its count of songs, lets you pick one of the server's folders when it has several, read it
 * again or sign out.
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

/** Your Subsonic server: signed in, what it holds; signed out, the form. */
@Composable
fun ServerSetting() {
    val account by Server.account.collectAsState()
    val count by Server.count.collectAsState()
    val syncing by Server.syncing.collectAsState()
    val folders by Server.folders.collectAsState()
    val folder by Server.folder.collectAsState()
    SettingHead("YOUR SERVER")
    BasicText(
        "navidrome, or any subsonic server: its songs join yours, its playlists your lists, and they play from it",
        style = pixel(12.sp, Ink.mid),
    )
    Spacer(Modifier.height(12.dp))
    val a = account
    if (a == null) { SignIn(); return }
    BasicText("${a.user} at ${a.base}".lowercase(), style = pixel(14.sp))
    BasicText(if (syncing) "reading it" else "${a.name.lowercase()} · $count songs", style = pixel(12.sp, Ink.mid))
    // Index 0 is the whole server; the rest are its folders in order.
    if (folders.size > 1) {
        PickLabel("read from")
        Pick(listOf("all of it" to (folder == null)) + folders.map { (id, name) -> name.lowercase() to (folder == id) }) {
            Server.choose(if (it == 0) null else folders[it - 1].first)
        }
    }
    Row(Modifier.padding(top = 12.dp)) {
        Word("read it again", pixel(14.sp, Ink.mid), Modifier.padding(end = 26.dp), 8.dp) { Server.sync() }
        Word("sign out", pixel(14.sp, Ink.mid), Modifier, 8.dp) { Server.signOut() }
    }
}
