/*
 * The server row and its sign-in form. Signed out, the row is the form: address, name and
 * password go to Server.signIn, and its answer is put in words. Signed in, it names the server and
 * its count of songs, lets you pick one of the server's folders when it has several, read it again
 * or sign out. The welcome's music step shows the same form.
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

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

/** The server's address, your name and your password; the password is only ever sent, never kept. */
@Composable
fun SignIn() {
    val scope = rememberCoroutineScope()
    val address = remember { mutableStateOf("") }
    val user = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val said = remember { mutableStateOf(null as String?) }
    val busy = remember { mutableStateOf(false) }
    val ready = address.value.isNotBlank() && user.value.isNotBlank() && !busy.value
    fun go() {
        if (!ready) return
        busy.value = true; said.value = null
        scope.launch {
            val r = Server.signIn(address.value, user.value, password.value)
            busy.value = false
            // Signed in, the account flow replaces this form.
            said.value = when (r) {
                Server.SignIn.OK -> { password.value = ""; null }
                Server.SignIn.WRONG -> "the server said no to that name and password"
                Server.SignIn.UNREACHABLE -> "nothing answered at that address"
                Server.SignIn.NOT_A_SERVER -> "something answered there, but not a subsonic server"
            }
        }
    }
    Field("address", address.value, { address.value = it; said.value = null }, "https://") { go() }
    Field("name", user.value, { user.value = it }, "") { go() }
    Secret("password", password.value, { password.value = it }) { go() }
    said.value?.let { BasicText(it, style = pixel(12.sp, Ink.ink)); Spacer(Modifier.height(10.dp)) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Word(if (busy.value) "SIGNING IN" else "SIGN IN", headline(40.sp, if (ready) Ink.ink else Ink.mid), Modifier, 10.dp) { go() }
    }
}
