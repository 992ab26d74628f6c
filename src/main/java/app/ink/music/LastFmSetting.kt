/*
 * The Last.fm row: connected, who as, and a way to let go; not connected, your name and password,
 * which LastFm.connect trades for a session once and forgets. Without the app's Last.fm key in this
 * copy, it says so instead.
 */
package app.ink.music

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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Scrobbling to Last.fm. */
@Composable
fun LastFmSetting() {
    // Connect calls run in this scope, which belongs to the composition, so they are cancelled
    // when the row leaves the screen.
    val scope = rememberCoroutineScope()
    val account by LastFm.account.collectAsState()
    val name = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // The message under the fields: null shows nothing, and a successful connect sets it back to
    // null.
    val said = remember { mutableStateOf(null as String?) }
    val busy = remember { mutableStateOf(false) }
    SettingHead("LAST.FM")
    BasicText("what you play, scrobbled to last.fm, and what you love loved there too. your password is used once, never kept", style = pixel(12.sp, Ink.mid))
    Spacer(Modifier.height(12.dp))
    // Copied to a local val so the null check below can smart-cast it, since a delegated property
    // can't be smart-cast.
    val a = account
    // A connected account shows only its name and the way out, returning before any sign-in field
    // is laid out.
    if (a != null) {
        BasicText("scrobbling as ${a.name.lowercase()}", style = pixel(14.sp))
        Word("let it go", pixel(14.sp, Ink.mid), Modifier.padding(top = 8.dp), 8.dp) { LastFm.disconnect(Home.dir) }
        return
    }
    if (!LastFm.available) { BasicText("this copy of ink music has no last.fm key, so it can't scrobble", style = pixel(12.sp, Ink.ink)); return }
    // Needs a non-blank name and a non-empty password, and is false while a connect is running, so
    // another press or Enter can't start a second one.
    val ready = name.value.isNotBlank() && password.value.isNotEmpty() && !busy.value
    fun go() {
        if (!ready) return
        // Busy is set before launching, so ready reads false on the next recomposition.
        busy.value = true; said.value = null
        scope.launch {
            val r = LastFm.connect(Home.dir, name.value, password.value)
            busy.value = false
            // Cleared whatever the result, so a refused try means typing the password again.
            password.value = ""
            said.value = when (r) {
                LastFm.Connect.OK -> null
                LastFm.Connect.WRONG -> "last.fm said no to that name and password"
                LastFm.Connect.UNREACHABLE -> "last.fm couldn't be reached"
            }
        }
    }
    // Editing the name clears an old message, and the trailing lambda lets the field's submit call
    // go.
    Field("your last.fm name", name.value, { name.value = it; said.value = null }, "") { go() }
    Secret("password", password.value, { password.value = it }) { go() }
    said.value?.let { BasicText(it, style = pixel(12.sp, Ink.ink)); Spacer(Modifier.height(10.dp)) }
    // The label is grey whenever ready is false, which includes the whole time a connect is
    // running.
    Word(if (busy.value) "CONNECTING" else "CONNECT", headline(40.sp, if (ready) Ink.ink else Ink.mid), Modifier, 10.dp) { go() }
}
