/*
 * The ListenBrainz row: connected, who as, and a way to let go; not connected, your token, which
 * ListenBrainz.connect checks before it is kept. Once connected, what you play is sent there.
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

/** Your listens, sent to ListenBrainz. */
@Composable
fun ListenBrainzSetting() {
    val scope = rememberCoroutineScope()
    val account by ListenBrainz.account.collectAsState()
    val token = remember { mutableStateOf("") }
    val said = remember { mutableStateOf(null as String?) }
    val busy = remember { mutableStateOf(false) }
    SettingHead("LISTENBRAINZ")
    BasicText("what you play, sent to listenbrainz as you hear it", style = pixel(12.sp, Ink.mid))
    Spacer(Modifier.height(12.dp))
    // Copying the delegated account into a local val lets the null check smart-cast it to
    // non-null.
    val a = account
    if (a != null) {
        BasicText("sending as ${a.user.lowercase()}", style = pixel(14.sp))
        Word("let it go", pixel(14.sp, Ink.mid), Modifier.padding(top = 8.dp), 8.dp) { ListenBrainz.disconnect(Home.dir) }
        // Returning here leaves the token form out entirely while an account is connected.
        return
    }
    fun go() {
        // A blank token or a connect already in flight makes this a no-op, so Enter and a CONNECT
        // tap cannot start two connects at once.
        if (token.value.isBlank() || busy.value) return
        // The old message is cleared before the attempt, so a fresh result replaces it.
        busy.value = true; said.value = null
        scope.launch {
            val r = ListenBrainz.connect(Home.dir, token.value)
            busy.value = false
            said.value = when (r) {
                // On success the typed token is wiped and no message is shown.
                ListenBrainz.Connect.OK -> { token.value = ""; null }
                ListenBrainz.Connect.WRONG -> "listenbrainz doesn't know that token"
                ListenBrainz.Connect.UNREACHABLE -> "listenbrainz couldn't be reached"
            }
        }
    }
    BasicText("your user token is on listenbrainz.org, in your settings", Modifier.padding(bottom = 8.dp), pixel(12.sp, Ink.mid))
    // Editing the token clears any message, and the field's submit action runs go() just like the
    // CONNECT word.
    Secret("token", token.value, { token.value = it; said.value = null }) { go() }
    said.value?.let { BasicText(it, style = pixel(12.sp, Ink.ink)); Spacer(Modifier.height(10.dp)) }
    // The word is drawn in Ink.mid while the token is blank or a connect is running, but the tap
    // still reaches go(), which guards both cases.
    Word(if (busy.value) "CONNECTING" else "CONNECT", headline(40.sp, if (token.value.isNotBlank() && !busy.value) Ink.ink else Ink.mid), Modifier, 10.dp) { go() }
}
